package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Used in url validation linking schema
 */
public class LibraryItemUrlValidatorSpec
{
   /**
    * With no toString override, printing this spec shows only class and hash.
    */
   public String url;
   public String username;
   public String password;
}
