package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vise.core.model.data;

/**
 * ImageProfileComparisonResultElementType is a POJO representing comparison
 * result type between vibs contained in two image profiles.
 */
@data
public enum ImageProfileComparisonResultElementType {
   /**
    * Used when the settings of the two images are identical.
    */
   IDENTICAL("identical"),

   /**
    * Used when compared image has some vib which is missing in reference image.
    */
   ADDED("added"),

   /**
    * Used when reference image has some vib which is missing in compared image.
    */
   REMOVED("removed"),

   /**
    * Used when compared image has newer version (1.1) for a vib when the
    * reference image has a previous version (1.0) of the same vib.
    */
   UPGRADED("upgraded"),

   /**
    * Used when compared image has older version (1.0) for a vib when the
    * reference image has a new version (1.1) of the same vib.
    */
   DOWNGRADED("downgraded");

   /**
    * The lower-case form returned by toString. For example, UPGRADED converts to "upgraded".
    */
   private final String _value;

   private ImageProfileComparisonResultElementType(String value) {
      _value = value;
   }

   /**
    * Code that needs the constant name must call name(), because toString no longer returns it.
    */
   @Override
   public String toString() {
      return _value;
   }
}
