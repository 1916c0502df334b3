/*
 * Plain mutable holder for descriptive chassis strings, with no behavior or validation.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

public class ChassisData {

   public String model;
   public String serialNumber;
   public String enclosureSerialNumber;
   public String tag;
   public String otherInfo;
   
}
