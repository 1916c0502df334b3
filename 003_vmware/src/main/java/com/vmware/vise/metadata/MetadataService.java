package com.vmware.vise.metadata;

/**
 * Reads the registered metadata.
 */
public interface MetadataService {
   /** @return the descriptor of the type, or of all types for a null or empty type */
   TypeDescriptor[] getTypeMetadata(String type);

   /** @return the relations from the source type to the target type (either may be null) */
   RelationshipDescriptor[] getRelationshipMetadata(String sourceType, String targetType);

   /** @return the properties of the type, or of all types for a null or empty type */
   PropertyDescriptor[] getPropertyMetadata(String providerType);
}
