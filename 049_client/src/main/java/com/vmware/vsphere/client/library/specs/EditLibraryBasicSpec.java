package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for editing a library name/description
 */
public class EditLibraryBasicSpec {
   /**
    * New library name; the description below is edited alongside it.
    */
   public String name;
   public String description;
}
