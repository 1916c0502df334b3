package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.util.FormatUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Represents the data needed for Datastore Cluster resource information (Used
 * space, Total space, Free space).
 */
@QueryBinding("StoragePod")
public class DsClusterResourcesData extends IdentifiableQueryBinding {

   @Property("StoragePod/datastore/length")
   public int datastoreCount;

   /**
    * Marked transient, so Java serialization skips the raw values; the formatted getters expose
    * them.
    */
   @Property("StoragePod/summary/capacity")
   public transient long capacity;

   @Property("StoragePod/summary/freeSpace")
   public transient long freeSpace;

   @Property("StoragePod/dsLargestFreeSpace")
   public transient long dsLargestFreeSpace;

   /**
    * @return Used space = Total Space - Free Space, formatted
    */
   public String getFormattedUsedSpace() {
      long usedSpace = getUsedSpace();
      return FormatUtil.getStorageFormatted(usedSpace, 1, -1);
   }

   /**
    * @return Datastore Cluster Capacity formatted, represents an aggregated
    *         amount, therefore should be displayed on the appropriate format
    *         without taking the total machine memory into account
    */
   public String getFormattedCapacity() {
      return FormatUtil.getStorageFormatted(capacity, 1, -1);
   }

   /**
    * @return Datastore Cluster Free Space formatted, represents an aggregated
    *         amount, therefore should be displayed on the appropriate format
    *         without taking the total machine memory into account
    */
   public String getFormattedFreeSpace() {
      return FormatUtil.getStorageFormatted(freeSpace, 1, -1);
   }

   /**
    * @return Datastore with the most amount of free space formatted.
    *         Represents an aggregated amount, therefore should be displayed on
    *         the appropriate format without taking the total machine memory
    *         into account
    */
   public String getFormattedDsLargestFreeSpace() {
      return FormatUtil.getStorageFormatted(dsLargestFreeSpace, 1, -1);
   }

   /**
    * @return used space multiplied by 100 and divided by capacity.
    */
   public double getUsedSpacePercentage() {
      long usedSpace = getUsedSpace();

      // Guards the division; an empty or zero-capacity pod reports 0 instead of BigDecimal
      // throwing ArithmeticException.
      if(usedSpace == 0L || capacity == 0L){
         return 0L;
      }
      // Multiplying before dividing makes the quotient a percentage; e.g. used 30 of capacity 120
      // gives 25.00.
      BigDecimal usedSpaceDecimal = BigDecimal.valueOf(usedSpace * 100);
      BigDecimal capacityDecimal = BigDecimal.valueOf(capacity);

      // Rounded half up to two decimals, so one third used becomes 33.33.
      return usedSpaceDecimal.divide(capacityDecimal, 2, RoundingMode.HALF_UP)
            .doubleValue();
   }

   /**
    * @return capacity - freeSpace
    */
   private long getUsedSpace() {
      // Derived, not queried: pod capacity minus pod free space.
      return capacity - freeSpace;
   }
}
