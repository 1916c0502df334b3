package com.vmware.vise.metadata;

import java.util.Map;

/**
 * Metadata of a type.
 */
public class TypeDescriptor extends Descriptor {
   /** The name of the direct supertype, or null. */
   public String supertype;
   public Map<String, String> tags;
}
