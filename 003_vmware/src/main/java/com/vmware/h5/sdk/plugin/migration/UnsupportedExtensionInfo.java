/*
 * Records one extension the converter cannot carry over: its name, an optional object type, a
 * message and an error code. Equality, hashing and ordering use only the name and the object type.
 * Two entries that differ only in message or code therefore count as the same and sort side by
 * side.
 */
package com.vmware.h5.sdk.plugin.migration;

import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

/**
 * Contains the unsupported extension name and its error message
 *
 */
public class UnsupportedExtensionInfo implements Comparable<UnsupportedExtensionInfo> {
   private String extensionInfo;
   private ObjectType objectType;
   private String message;
   private String errorCode;

   /**
    * This constructor leaves objectType null, and the comparison methods below treat null as a
    * value of its own.
    */
   public UnsupportedExtensionInfo(String extensionInfo, String message, String errorCode) {
      this.extensionInfo = extensionInfo;
      this.message = message;
      this.errorCode = errorCode;
   }

   public UnsupportedExtensionInfo(String extensionInfo, ObjectType objectType, String message, String errorCode) {
      this.extensionInfo = extensionInfo;
      this.objectType = objectType;
      this.message = message;
      this.errorCode = errorCode;
   }

   public String getExtensionInfo() {
      return extensionInfo;
   }

   public void setExtensionInfo(String extensionInfo) {
      this.extensionInfo = extensionInfo;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   @Override
   public boolean equals(Object o) {
      // Message and error code play no part here; only the name and the object type are compared.
      if (o instanceof UnsupportedExtensionInfo) {
         UnsupportedExtensionInfo unsupportedExtensionInfo = (UnsupportedExtensionInfo)o;
         if (unsupportedExtensionInfo.extensionInfo != null &&
             unsupportedExtensionInfo.extensionInfo.equals(this.extensionInfo) &&
             unsupportedExtensionInfo.objectType == this.objectType) {
            return true;
         }
      }
      return false;
   }

   @Override
   public int hashCode() {
      int hash = 31;
      // A null or empty part contributes a factor of 1. With both parts null, the hash is 31 +
      // 31*1 = 62, then 62 + 62*1 = 124.
      hash += hash*(PluginMigrationUtils.isStringEmpty(extensionInfo) == true ? 1 : this.extensionInfo.hashCode());
      hash += hash*(objectType == null ? 1 : this.objectType.hashCode());
      return hash;
   }

   @Override
   public int compareTo(UnsupportedExtensionInfo unsupportedExtensionInfo) {
      // Any entry sorts after null.
      if (unsupportedExtensionInfo == null) {
         return 1;
      }
      // The order puts null names first, then names in String natural order. For equal names it
      // puts a null object type first, then compares the object types' name() values.
      if (this.extensionInfo == null && unsupportedExtensionInfo.extensionInfo != null) {
         return -1;
      }
      if (this.extensionInfo != null && unsupportedExtensionInfo.extensionInfo == null) {
         return 1;
      }
      if (this.extensionInfo != null && unsupportedExtensionInfo.extensionInfo != null &&
          this.extensionInfo.compareTo(unsupportedExtensionInfo.extensionInfo) != 0) {
         return this.extensionInfo.compareTo(unsupportedExtensionInfo.extensionInfo);
      }
      if (this.objectType == null && unsupportedExtensionInfo.objectType != null) {
         return -1;
      }
      if (this.objectType != null && unsupportedExtensionInfo.objectType == null) {
         return 1;
      }
      if (this.objectType != null && unsupportedExtensionInfo.objectType != null) {
         return this.objectType.name().compareTo(unsupportedExtensionInfo.objectType.name());
      }

      return 0;
   }
}
