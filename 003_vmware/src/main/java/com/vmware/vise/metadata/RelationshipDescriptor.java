package com.vmware.vise.metadata;

/**
 * Metadata of a relation from objects of the source type to objects of the target type.
 */
public class RelationshipDescriptor extends Descriptor {
   public String sourceType;
   public String targetType;
}
