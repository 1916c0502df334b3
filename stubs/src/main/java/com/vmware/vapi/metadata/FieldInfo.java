// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** A field of a structure or a parameter of an operation. */
public class FieldInfo {
   private final String fieldName;
   private final TypeInfo type;
   private final String identifierType;
   private final String identifierTypeHolder;
   private final String hasFieldsOfTypeName;

   public FieldInfo(String fieldName, TypeInfo type, String identifierType, String identifierTypeHolder,
         String hasFieldsOfTypeName) {
      this.fieldName = fieldName;
      this.type = type;
      this.identifierType = identifierType;
      this.identifierTypeHolder = identifierTypeHolder;
      this.hasFieldsOfTypeName = hasFieldsOfTypeName;
   }

   public String getFieldName() {
      return fieldName;
   }

   public TypeInfo getType() {
      return type;
   }

   /** The resource type of an identifier field, when fixed. */
   public String getIdentifierType() {
      return identifierType;
   }

   /** The field that holds the resource type of an identifier field, when not fixed. */
   public String getIdentifierTypeHolder() {
      return identifierTypeHolder;
   }

   public String getHasFieldsOfTypeName() {
      return hasFieldsOfTypeName;
   }
}
