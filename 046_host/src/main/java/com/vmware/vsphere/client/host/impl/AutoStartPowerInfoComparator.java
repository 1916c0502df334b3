package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.host.AutoStartManager;

import java.util.Comparator;

/**
 * Orders the virtual machines of an auto-start configuration by their start order; those
 * without a start order (below 1, e.g. -1) come after all ordered ones.
 */
public class AutoStartPowerInfoComparator implements Comparator<AutoStartManager.AutoPowerInfo> {

   @Override
   public int compare(AutoStartManager.AutoPowerInfo first, AutoStartManager.AutoPowerInfo second) {
      return Integer.compare(rank(first.startOrder), rank(second.startOrder));
   }

   private static int rank(int startOrder) {
      return startOrder < 1 ? Integer.MAX_VALUE : startOrder;
   }
}
