/*
 * Default Storage DRS load-balance settings: utilization space threshold mode, 80 percent
 * utilization, 1 GB minimum free space, 15 ms I/O latency and a 5 percent minimum utilization
 * difference.
 */
package com.vmware.vsphere.client.dsclusterui.util;

import com.vmware.vim.binding.vim.storageDrs.SpaceLoadBalanceConfig;

public class SdrsConstants {

   public static final String SPACE_THRESHOLD_MODE_DEFAULT = SpaceLoadBalanceConfig.SpaceThresholdMode.utilization.name();
   public static final int SPACE_UTILIZATION_THRESHOLD_PERCENT_DEFAULT = 80;
   public static final int MIN_FREE_SPACE_THRESHOLD_GB_DEFAULT = 1;
   public static final int IO_LATENCY_THRESHOLD_MS_DEFAULT = 15;
   public static final int MIN_SPACE_UTILIZATION_DIFFERENCE_PERCENT_DEFAULT = 5;
}
