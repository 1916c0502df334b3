package com.vmware.vsphere.client.dsclusterui.model;

/**
 * Java bean for data needed for a disk listed in the virtual machine properties
 * view.
 *
 */
public class VmDiskListItemData {
   public String fileName;
   public String deviceName;
   /**
    * Every field is a String; no numeric capacity is kept here.
    */
   public String capacityValue;
   public String datastoreName;
   public String diskType;
}
