/*
 * Memory capacity view of a resource pool, filled by a query on AnyResourcePool. Its available and
 * reserved byte counts come from the pool's runtime memory and feed the base-class getters. The
 * child VMs and child pools are fetched as nested bindings. Both arrays are handed to
 * ResourceReservationUtil, which returns the VM and pool lists with their memory shares
 * percentages for the base class to use.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.clusterui.util.ResourceReservationUtil;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("AnyResourcePool")
/**
 * For resource pools, memory Used and Available properties represent
 * only the values related to the resource pool reservation. Shares are not
 * taken into account.
 */
public class ResourcePoolMemoryCapacityData extends
      ResourcePoolBaseCapacityData {
   @Property("AnyResourcePool/config/memoryAllocation/expandableReservation")
   public boolean expandableReservation;

   /**
    * The runtime unreservedForVm figure is what this class reports as available capacity.
    */
   @Property("AnyResourcePool/runtime/memory/unreservedForVm")
   protected long availableCapacity;

   /**
    * The runtime reservationUsed figure is what this class reports as reserved capacity.
    */
   @Property("AnyResourcePool/runtime/memory/reservationUsed")
   protected long reservedCapacity;

   /**
    * Child VMs of the pool, each queried as its own nested binding.
    */
   @NestedQueryBinding
   @Relationship("AnyResourcePool/vm")
   protected VmMemoryReservationUsersData[] vms;

   /**
    * Direct child resource pools, also nested bindings.
    */
   @NestedQueryBinding
   @Relationship("AnyResourcePool/resourcePool")
   protected ResourcePoolMemoryReservationUsersData[] resourcePools;

   @Property("AnyResourcePool/config/memoryAllocation/reservation")
   protected long configuredReservation;

   public String getConfiguredReservationFormatted() {
      // configured reservation is in megabytes (1048576 bytes each)
      return FormatUtil.getDataSizeFormatted(configuredReservation,
            2, 1048576L, -1L, true);
   }

   @Override
   public String getRpReservationCapacityFormatted() {
      // getReservationCapacity is inherited; its value is formatted as a byte amount, not as
      // megabytes like the configured reservation.
      return Util.getBytesMemoryFormatted(getReservationCapacity());
   }

   @Override
   public String getAvailableCapacityFormatted() {
      return Util.getBytesMemoryFormatted(availableCapacity);
   }

   @Override
   public String getReservedCapacityFormatted() {
      return Util.getBytesMemoryFormatted(reservedCapacity);
   }

   @Override
   protected long getAvailableCapacity() {
      return availableCapacity;
   }

   @Override
   protected long getReservedCapacity() {
      return reservedCapacity;
   }

   @Override
   protected VmBaseReservationUsersData[] getVms() {
      // Each call recomputes the list from both the VM and the pool arrays, with no caching, and
      // getResourcePools repeats the same input pair.
      return ResourceReservationUtil.getVmsMemorySharesValuePercentages(vms, resourcePools);
   }

   @Override
   protected ResourcePoolBaseReservationUsersData[] getResourcePools() {
      // Receives the same two arrays as getVms but returns the pool entries.
      return ResourceReservationUtil.getRpsMemorySharesValuePercentages(vms, resourcePools);
   }
}
