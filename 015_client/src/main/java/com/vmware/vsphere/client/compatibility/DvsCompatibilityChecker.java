/*
 * Queries the switch manager for supported distributed switch product specs. The recommended
 * filter is passed through only when the server reports a 2014 or later version; otherwise it is
 * replaced by null.
 */
package com.vmware.vsphere.client.compatibility;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vise.vim.commons.VcServiceUtil;

public class DvsCompatibilityChecker {
   public static ProductSpec[] querySupportedSwitchSpec(
         DistributedVirtualSwitchManager dvsManager, String serverGuid,
         Boolean recommended) {

      if (!VcServiceUtil.is2014VcOrLater(serverGuid)) {
         // servers older than 2014 are queried without the recommended filter
         recommended = null;
      }

      return dvsManager.querySupportedSwitchSpec(recommended);
   }
}
