/*
 * Maps a bare file extension, without its dot, to an upload file type.
 */
package com.vmware.vsphere.client.libraryItem.model;

/**
 * Enum that wraps different library item file types.
 */
public enum FileType {
   OVF, ISO, OVA, SCRIPT, UNKNOWN;

   /**
    * Case is ignored, so "OVA" gives OVA; "ps1" gives SCRIPT, and null or any other value gives
    * UNKNOWN.
    */
   public static FileType fromExtension(String extension) {
      if ("ovf".equalsIgnoreCase(extension)) {
         return OVF;
      } else if ("iso".equalsIgnoreCase(extension)) {
         return ISO;
      } else if ("ova".equalsIgnoreCase(extension)) {
         return OVA;
      } else if ("ps1".equalsIgnoreCase(extension)) {
         return SCRIPT;
      } else {
         return UNKNOWN;
      }
   }
}
