package com.vmware.vise.data.common;

/**
 * The validation messages of a property, of the object with the given key.
 */
public class PropertyValidationNode {
   public String propertyName;
   public String key;
   public String[] validationMessages;
}
