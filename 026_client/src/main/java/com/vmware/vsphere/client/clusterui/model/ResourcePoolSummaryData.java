/*
 * Reads a resource pool's configuration, static entitlements and shares flag through the data
 * service and turns the raw numbers into localized display strings. All CPU values go through
 * getCpuAmountLocalized and all memory values through getMemoryAmountLocalized, and the
 * reservation, limit and worst-case getters all reuse these two. Every getter except the
 * worst-case ones dereferences configSpec and its allocations, so those getters assume the query
 * filled that property.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.clusterui.util.Util;

/**
 * ResourcePoolSummaryData is a query binding data object with all needed
 * properties available for the resource pool using VC data service.
 */
@QueryBinding("ResourcePool")
public class ResourcePoolSummaryData extends IdentifiableQueryBinding {
    @Property("ResourcePool/config")
    public ResourceConfigSpec configSpec;

    @Property("ResourcePool/summary/quickStats/staticCpuEntitlement")
    public int cpuWorstCaseAllocation;

    @Property("ResourcePool/summary/quickStats/staticMemoryEntitlement")
    public int memoryWorstCaseAllocation;

    @Property("ResourcePool/runtime/sharesScalable")
    public String sharesScalable;

    /**
     * Reads the CPU reservation and its expandable flag from the pool config and hands them to the
     * shared reservation formatter in CPU mode.
     */
    public String getCpuReservationFormatted() {
       return geReservationFormatted(configSpec.cpuAllocation.reservation, configSpec.cpuAllocation.expandableReservation, true);
    }

    public String getMemoryReservationFormatted() {
      return geReservationFormatted(configSpec.memoryAllocation.reservation, configSpec.memoryAllocation.expandableReservation, false);
    }

    /**
     * Returns a localized cpu limit formatted.
     */
    public String getCpuLimitFormatted() {
       // A limit of -1 maps to the localized unlimited text instead of an amount. For example, -1
       // gives the "unlimited.reservation" message, while 2000 goes through the CPU formatter.
       final long limit = configSpec.cpuAllocation.limit;
       if (limit == -1) {
          return getLocalizedString("unlimited.reservation");
       }
       return getCpuAmountLocalized(limit);
    }

    /**
     * Returns a localized memory limit formatted.
     */
    public String getMemoryLimitFormatted() {
       final long limit = configSpec.memoryAllocation.limit;
       if (limit == -1) {
          return getLocalizedString("unlimited.reservation");
       }
       return getMemoryAmountLocalized(limit);
    }

    /**
     * Returns a localized cpu resource allocation in the long form, e.g. 1.7 GHz format.
     */
    public String getCpuWorstCaseAllocationFormatted() {
        // Widens the int entitlement to long so it can reuse the same formatter as limits and
        // reservations.
        return getCpuAmountLocalized((long)cpuWorstCaseAllocation);
    }

    /**
     * Returns a localized memory resource allocation in the long form, e.g. 1.7 GB format.
     */
    public String getMemoryWorstCaseAllocationFormatted() {
        return  getMemoryAmountLocalized((long)memoryWorstCaseAllocation);
    }

    private String getCpuAmountLocalized(Long amount) {
        return FormatUtil.getFrequencyFormatted(amount,
                2,
                1000000L,
                1000000L,
                // Use long form
                true);
    }

    /**
     * Memory passes 1048576 (2^20) where CPU passes 1000000, so the two kinds of amount are scaled
     * differently before display.
     */
    private String getMemoryAmountLocalized(Long amount) {
        return FormatUtil.getDataSizeFormatted(amount, 2,
                                                                     1048576L,
                                                                     1048576L,
                                                                     // Use long form
                                                                     true);
    }

    /**
     * With a reservation of 0, only the expandable or unexpandable label is returned, e.g. the
     * "expandable.limit" text when expandable is true. A nonzero reservation fills
     * "expandable.reservation.format" with that label and the amount, formatted as CPU or memory
     * according to isCpuReservation.
     */
    private String geReservationFormatted(Long reservation, Boolean expandable, boolean isCpuReservation) {
          String expandableType = getLocalizedString(expandable ?
                "expandable.limit" :
                "unexpandable.limit");

          if (reservation == 0) {
              return expandableType;
          }

          final String reservationVal = isCpuReservation ? getCpuAmountLocalized(reservation) : getMemoryAmountLocalized(reservation);

          return getLocalizedString(
               "expandable.reservation.format",
               expandableType,
               reservationVal);
    }

    /**
     * Both overloads just delegate to Util, keeping key lookup in one place for this class.
     */
    private static String getLocalizedString(String key) {
        return Util.getLocalizedString(key);
    }

    private static String getLocalizedString(String key, String... params) {
        return Util.getLocalizedString(key, params);
    }
}
