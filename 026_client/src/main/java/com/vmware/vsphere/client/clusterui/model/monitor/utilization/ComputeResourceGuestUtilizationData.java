/*
 * Forwards every guest memory getter, formatted string and percentage alike, to the
 * ResourcePoolGuestMemoryQuickStats that a subclass returns from resourcePool(). This lets cluster
 * and host views share one set of calculations. Nothing is computed or cached here, and each call
 * asks resourcePool() again.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

public abstract class ComputeResourceGuestUtilizationData {

   /**
    * Each getter dereferences the result directly, so it must be non-null before any of them is
    * called.
    */
   protected abstract ResourcePoolGuestMemoryQuickStats resourcePool();

   public String getActiveGuestMemoryFormatted() {
      return resourcePool().getActiveGuestMemoryFormatted();
   }

   public String getPrivateMemoryFormatted() {
      return resourcePool().getPrivateMemoryFormatted();
   }

   public String getSharedMemoryFormatted() {
      return resourcePool().getSharedMemoryFormatted();
   }

   public String getCompressedMemoryFormatted() {
      return resourcePool().getCompressedMemoryFormatted();
   }

   public String getSwappedMemoryFormatted() {
      return resourcePool().getSwappedMemoryFormatted();
   }

   public String getBalloonedMemoryFormatted() {
      return resourcePool().getBalloonedMemoryFormatted();
   }

   /**
    * The unaccessed figure is not a bound property; GuestUtilizationData derives it as the size
    * minus the other categories.
    */
   public String getUnaccessedMemoryFormatted() {
      return resourcePool().getUnaccessedMemoryFormatted();
   }

   public String getGuestMemorySizeFormatted() {
      return resourcePool().getGuestMemorySizeFormatted();
   }

   public double getActiveGuestMemoryPercentage() {
      return resourcePool().getActiveGuestMemoryPercentage();
   }

   public double getPrivateMemoryPercentage() {
      return resourcePool().getPrivateMemoryPercentage();
   }

   public double getSharedMemoryPercentage() {
      return resourcePool().getSharedMemoryPercentage();
   }

   public double getCompressedMemoryPercentage() {
      return resourcePool().getCompressedMemoryPercentage();
   }

   public double getSwappedMemoryPercentage() {
      return resourcePool().getSwappedMemoryPercentage();
   }

   public double getBalloonedMemoryPercentage() {
      return resourcePool().getBalloonedMemoryPercentage();
   }

   public double getUnaccessedMemoryPercentage() {
      return resourcePool().getUnaccessedMemoryPercentage();
   }
}
