/*
 * Exposes reservation figures for CPU or memory capacity views by forwarding every getter to
 * getResourcePool, which each subclass supplies from its own bound data. Subclasses can override
 * single getters to adjust a figure.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import java.util.List;

public abstract class BaseCapacityData {
   public String getReservationCapacityFormatted() {
      return getResourcePool().getRpReservationCapacityFormatted();
   }

   public String getAvailableCapacityFormatted() {
      return getResourcePool().getAvailableCapacityFormatted();
   }

   public String getReservedCapacityFormatted() {
      return getResourcePool().getReservedCapacityFormatted();
   }

   public double getActivePercentage() {
      return getResourcePool().getActivePercentage();
   }

   public List<Object> getReservationUsers() {
      return getResourcePool().getReservationUsers();
   }

   protected abstract ResourcePoolBaseCapacityData getResourcePool();
}
