package com.vmware.vsphere.client.vm.model;

/**
 * Similar to VirtualDef but needed here to hold fileName and a FT specific
 * 'id'
 */
public class FtStorageFileItem {
   public String itemType;
   public String fileName;
   public String id;
   /**
    * This is a primitive int, so it defaults to 0 when not set.
    */
   public int key;
   public String vmName;
}
