/*
 * Binds an AnyResourcePool query to the raw inputs that GuestUtilizationData works from, with each
 * override returning its field unchanged. The fields are primitive longs, so a property left unset
 * stays at Java's default of 0 rather than null.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("AnyResourcePool")
public class ResourcePoolGuestMemoryQuickStats extends GuestUtilizationData {

   @Property("AnyResourcePool/summary/quickStats/privateMemory")
   protected long privateMemory;

   @Property("AnyResourcePool/summary/quickStats/sharedMemory")
   protected long sharedMemory;

   @Property("AnyResourcePool/summary/quickStats/swappedMemory")
   protected long swappedMemory;

   @Property("AnyResourcePool/summary/quickStats/balloonedMemory")
   protected long balloonedMemory;

   @Property("AnyResourcePool/summary/quickStats/guestMemoryUsage")
   protected long guestMemoryUsage;

   /**
    * Taken from summary/configuredMemoryMB rather than from quickStats. It is the denominator of
    * every guest percentage and the starting value of the unaccessed total.
    */
   @Property("AnyResourcePool/summary/configuredMemoryMB")
   protected long guestMemorySize;

   /**
    * Stored exactly as bound; GuestUtilizationData divides it by 1024 before it enters any figure.
    */
   @Property("AnyResourcePool/summary/quickStats/compressedMemory")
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
