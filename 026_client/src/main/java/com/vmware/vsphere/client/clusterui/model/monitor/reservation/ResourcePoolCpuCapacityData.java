/*
 * Reads a resource pool's CPU runtime and configuration values and its child VMs and pools, and
 * supplies the CPU side of the base reservation logic. The inherited reservation capacity is
 * unreservedForVm plus reservationUsed, and the formatted getters and percentage build on that
 * sum. The configured reservation is a separate value and does not enter the sum.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.ResourceReservationUtil;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("AnyResourcePool")
public class ResourcePoolCpuCapacityData extends ResourcePoolBaseCapacityData {

   @Property("AnyResourcePool/runtime/cpu/unreservedForVm")
   protected long availableCapacity;

   @Property("AnyResourcePool/runtime/cpu/reservationUsed")
   protected long reservedCapacity;

   @Property("AnyResourcePool/config/cpuAllocation/reservation")
   protected long configuredReservation;

   @Property("AnyResourcePool/config/cpuAllocation/expandableReservation")
   public boolean expandableReservation;

   @NestedQueryBinding
   @Relationship("AnyResourcePool/vm")
   protected VmCpuReservationUsersData[] vms;

   @NestedQueryBinding
   @Relationship("AnyResourcePool/resourcePool")
   protected ResourcePoolCpuReservationUsersData[] resourcePools;

   /**
    * @return the configured reservation value.
    */
   public String getConfiguredReservationFormatted() {
      return Util.getCpuFormatted(configuredReservation);
   }

   /**
    * @return the total reservation capacity formatted.
    */
   @Override
   public String getRpReservationCapacityFormatted() {
      // Example: 3000 unreserved plus 1500 used gives 4500 before formatting, which can differ
      // from configuredReservation.
      return Util.getCpuFormatted(getReservationCapacity());
   }

   /**
    * @return the formatted available reservation capacity value.
    */
   @Override
   public String getAvailableCapacityFormatted() {
      return Util.getCpuFormatted(availableCapacity);
   }

   /**
    * @return the formatted reservation used value.
    */
   @Override
   public String getReservedCapacityFormatted() {
      return Util.getCpuFormatted(reservedCapacity);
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
      // Both arrays go to the helper here for VM rows and again for pool rows. Nothing is cached,
      // and the base getReservationUsers calls each of these twice per list.
      return ResourceReservationUtil.getVmsCpuSharesValuePercentages(vms, resourcePools);
   }

   @Override
   protected ResourcePoolBaseReservationUsersData[] getResourcePools() {
      return ResourceReservationUtil.getRpsCpuSharesValuePercentages(vms, resourcePools);
   }
}
