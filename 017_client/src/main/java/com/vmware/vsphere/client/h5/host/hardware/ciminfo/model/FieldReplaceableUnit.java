package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

/**
 * Model for the field replaceable unit (FRU) data structure. Will be returned on
 * remote call towards server.
 */
public class FieldReplaceableUnit {

   /**
    * Plain string fields that stay null until filled.
    */
   public String serialNumber;
   public String manufacturer;
   public String type;
   public String partNumber;
   public String partName;
}
