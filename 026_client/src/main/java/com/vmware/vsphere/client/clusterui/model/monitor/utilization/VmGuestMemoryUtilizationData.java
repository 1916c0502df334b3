/*
 * Supplies a virtual machine's guest memory breakdown to GuestUtilizationData: the configured size
 * plus the private, shared, swapped, ballooned, compressed and guest-used amounts. Each value is
 * read from the property path on its field and returned unchanged by a matching accessor. The
 * fields are primitive longs, so none of the accessors can return null.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("VirtualMachine")
public class VmGuestMemoryUtilizationData extends GuestUtilizationData {

   /**
    * Read from the summary configuration, unlike the other fields, which all come from quick
    * stats.
    */
   @Property("VirtualMachine/summary/config/memorySizeMB")
   protected long guestMemorySize;

   @Property("VirtualMachine/summary/quickStats/privateMemory")
   protected long privateMemory;

   @Property("VirtualMachine/summary/quickStats/sharedMemory")
   protected long sharedMemory;

   @Property("VirtualMachine/summary/quickStats/swappedMemory")
   protected long swappedMemory;

   @Property("VirtualMachine/summary/quickStats/balloonedMemory")
   protected long balloonedMemory;

   @Property("VirtualMachine/summary/quickStats/guestMemoryUsage")
   protected long guestMemoryUsage;

   @Property("VirtualMachine/summary/quickStats/compressedMemory")
   protected long compressedMemory;

   @Override
   protected long guestMemorySizeValue() {
      return guestMemorySize;
   }

   @Override
   protected long privateMemoryValue() {
      return privateMemory;
   }

   @Override
   protected long sharedMemoryValue() {
      return sharedMemory;
   }

   @Override
   protected long swappedMemoryValue() {
      return swappedMemory;
   }

   @Override
   protected long balloonedMemoryValue() {
      return balloonedMemory;
   }

   @Override
   protected long guestMemoryUsageValue() {
      return guestMemoryUsage;
   }

   @Override
   protected long compressedMemoryValue() {
      return compressedMemory;
   }

}
