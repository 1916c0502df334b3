// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class PciDevice extends DataObject {
   private static final long serialVersionUID = 1L;

   public String id;
   public short classId;
   public byte bus;
   public byte slot;
   public byte function;
   public short vendorId;
   public short subVendorId;
   public String vendorName;
   public short deviceId;
   public short subDeviceId;
   public String parentBridge;
   public String deviceName;

   /**
    * No getter for function and no setters here, unlike the library class, which has a getter and
    * setter for each property.
    */
   public String getId() {
      return id;
   }

   public short getClassId() {
      return classId;
   }

   public byte getBus() {
      return bus;
   }

   public byte getSlot() {
      return slot;
   }

   public short getVendorId() {
      return vendorId;
   }

   public short getSubVendorId() {
      return subVendorId;
   }

   public String getVendorName() {
      return vendorName;
   }

   public short getDeviceId() {
      return deviceId;
   }

   public short getSubDeviceId() {
      return subDeviceId;
   }

   public String getParentBridge() {
      return parentBridge;
   }

   public String getDeviceName() {
      return deviceName;
   }
}
