/*
 * Derives guest memory strings and percentages from seven raw values that a subclass supplies.
 * Every percentage divides by the configured guest size. The compressed value is first divided by
 * 1024 in getCompressedMemory, and that scaled figure feeds both its own outputs and the
 * unaccessed total.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.vsphere.client.clusterui.util.Util;

public abstract class GuestUtilizationData {
   protected abstract long guestMemorySizeValue();
   protected abstract long privateMemoryValue();
   protected abstract long sharedMemoryValue();
   protected abstract long swappedMemoryValue();
   protected abstract long balloonedMemoryValue();
   protected abstract long guestMemoryUsageValue();
   protected abstract long compressedMemoryValue();

   /**
    * Subtracts the private, shared, swapped, scaled compressed and ballooned amounts from the
    * configured size. For example, size 4096, private 2000, shared 500, swapped 100, compressed
    * 2048 (scaled to 2) and ballooned 200 give 4096 - 2802 = 1294. The result goes negative if the
    * parts add up to more than the size.
    */
   public long getUnaccessedMemory() {
      return guestMemorySizeValue() -
            (privateMemoryValue() +
            sharedMemoryValue() +
            swappedMemoryValue() +
            getCompressedMemory() +
            balloonedMemoryValue());
   }

   public String getActiveGuestMemoryFormatted() {
      return Util.getMbMemoryFormatted(guestMemoryUsageValue());
   }

   public String getPrivateMemoryFormatted() {
      return Util.getMbMemoryFormatted(privateMemoryValue());
   }

   public String getSharedMemoryFormatted() {
      return Util.getMbMemoryFormatted(sharedMemoryValue());
   }

   public String getCompressedMemoryFormatted() {
      return Util.getMbMemoryFormatted(getCompressedMemory());
   }

   public String getSwappedMemoryFormatted() {
      return Util.getMbMemoryFormatted(swappedMemoryValue());
   }

   public String getBalloonedMemoryFormatted() {
      return Util.getMbMemoryFormatted(balloonedMemoryValue());
   }

   public String getUnaccessedMemoryFormatted() {
      return Util.getMbMemoryFormatted(getUnaccessedMemory());
   }

   public String getGuestMemorySizeFormatted() {
      return Util.getMbMemoryFormatted(guestMemorySizeValue());
   }

   /**
    * The denominator is the configured size, not the sum of the categories, so the shares need not
    * add up to exactly 100.
    */
   public double getActiveGuestMemoryPercentage() {
      return Util.getPercentageValue(guestMemoryUsageValue(), guestMemorySizeValue());
   }

   public double getPrivateMemoryPercentage() {
      return Util.getPercentageValue(privateMemoryValue(), guestMemorySizeValue());
   }

   public double getSharedMemoryPercentage() {
      return Util.getPercentageValue(sharedMemoryValue(), guestMemorySizeValue());
   }

   /**
    * Uses the value after division by 1024, the same figure that is subtracted in
    * getUnaccessedMemory.
    */
   public double getCompressedMemoryPercentage() {
      return Util.getPercentageValue(getCompressedMemory(), guestMemorySizeValue());
   }

   public double getSwappedMemoryPercentage() {
      return Util.getPercentageValue(swappedMemoryValue(), guestMemorySizeValue());
   }

   public double getBalloonedMemoryPercentage() {
      return Util.getPercentageValue(balloonedMemoryValue(), guestMemorySizeValue());
   }

   public double getUnaccessedMemoryPercentage() {
      return Util.getPercentageValue(getUnaccessedMemory(), guestMemorySizeValue());
   }

   /* In KB, smallest unit */
  private long getCompressedMemory() {
     // Zero or negative input stays 0. Otherwise long division truncates before Math.round sees
     // the value: 3000 gives 2, and 1023 gives 0.
     long memory = 0;
     if(compressedMemoryValue() > 0) {
        memory = Math.round(compressedMemoryValue() / 1024);
     }
     return memory;
  }
}
