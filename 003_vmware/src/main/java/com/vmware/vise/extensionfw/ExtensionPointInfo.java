package com.vmware.vise.extensionfw;

/**
 * An extension point: the type of the objects its extensions contribute.
 */
public class ExtensionPointInfo {
   private final String _id;
   private final String _objectType;

   public ExtensionPointInfo(String id, String objectType) {
      _id = id;
      _objectType = objectType;
   }

   public String getId() {
      return _id;
   }

   /**
    * @return the (Flex) class name of the objects of the point's extensions
    */
   public String getObjectType() {
      return _objectType;
   }
}
