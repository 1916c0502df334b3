package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.vsphere.client.clusterui.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ResourcePoolBaseCapacityData extends IdentifiableQueryBinding {
   
   /**
    * @return the formatted reservation capacity value.
    */
   public abstract String getRpReservationCapacityFormatted();

   /**
    * @return the formatted available capacity value.
    */
   public abstract String getAvailableCapacityFormatted();
   
   /**
    * @return the formatted reservation used value.
    */
   public abstract String getReservedCapacityFormatted();
   
   /**
    * @return available capacity value.
    */
   protected abstract long getAvailableCapacity();
   
   /**
    * @return reserved capacity value.
    */
   protected abstract long getReservedCapacity();

   protected abstract VmBaseReservationUsersData[] getVms();
   
   protected abstract ResourcePoolBaseReservationUsersData[] getResourcePools();
   
   /**
    * Return a List with all the VMs and resource pools that are using the reservation.
    * @return all the objects that are using the reservation.
    */
   public List<Object> getReservationUsers() {
      List<Object> result = new ArrayList<>();
      if (getVms() != null) {
         result.addAll(Arrays.asList(getVms()));
      }
      if (getResourcePools() != null) {
         result.addAll(Arrays.asList(getResourcePools()));
      }
      return result;
   }
   
   /**
    * @return the percentage value of the used capacity.
    */
   public double getActivePercentage() {
      // Used reservation over reservation capacity. For example, 1000 used of 4000 is 25 percent.
      return Util.getPercentageValue(getReservedCapacity(), getReservationCapacity());
   }
   
   /**
    * @return the reservation capacity value which is the available with the reserved capacity.
    */
   protected long getReservationCapacity() {
      // Unreserved plus used. For example, 3000 available and 1000 used give 4000.
      return getAvailableCapacity() + getReservedCapacity();
   }
}
