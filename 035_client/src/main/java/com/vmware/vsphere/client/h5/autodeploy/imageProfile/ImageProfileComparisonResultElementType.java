package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

/**
 * Enumeration which describes the image profile comparison result element types.
 */
public enum ImageProfileComparisonResultElementType {
   IDENTICAL("identical"),
   ADDED("added"),
   REMOVED("removed"),
   UPGRADED("upgraded"),
   DOWNGRADED("downgraded");


   private final String _value;

   private ImageProfileComparisonResultElementType(String value)
   {
      this._value = value;
   }

   /**
    * Returns the lowercase label, so toString and string concatenation give "added", not "ADDED";
    * name() still returns the constant name.
    */
   public String toString()
   {
      return _value;
   }
}
