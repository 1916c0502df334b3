/*
 * Holds one DirectPath I/O device record as public fields: PCI identifiers, bus location, status
 * and messages. vmData holds pairs of a string and a managed object reference.
 */
package com.vmware.vsphere.client.h5.host.vmdp;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.Pair;

import java.util.List;

/**
 * JavaScript - java object. Defines VMDirect Path I/O data model.
 */
public class VmdpDeviceInfo {
   public String vmdpDeviceId;
   public String vendor;
   public String statusMessage;
   public VmdpDeviceStatus status;
   public String deviceName;
   public String deviceId;
   public String subDeviceId;
   public String classId;
   public String vendorId;
   public String subVendorId;
   public String assignableHw;
   public String busId;
   public String bus;
   public String busSlot;
   public String function;
   public String esxDeviceInfo;
   public String directPathMessage;
   public List<Pair<String, ManagedObjectReference>> vmData;
}
