/*
 * Reconfigures a host's virtual machine auto-start settings. It resolves the host, finds its
 * AutoStartManager through the config manager, sorts the power info entries and then submits the
 * config. Failures are logged and returned as a method fault on the result instead of being
 * thrown.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.AutoStartManager;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Host configuration mutation provider.
 */
public class VmStartupMutationProvider implements MutationProvider {

   private static final Log _logger =
         LogFactory.getLog(VmStartupMutationProvider.class);

   public OperationResult apply(
         ManagedObjectReference mor, AutoStartManager.Config config) {

      final OperationResult result = new OperationResult();
      // entity is set before the try block so that an error result still identifies the host.
      result.entity = mor;
      try {
         final HostSystem host =
               (HostSystem) ManagedObjectUtil.getManagedObject(mor);
         final ConfigManager configManager = host.getConfigManager();

         final ManagedObjectReference morAutoStartManager = configManager.getAutoStartManager();
         final AutoStartManager autoStartManager = (AutoStartManager)ManagedObjectUtil.getManagedObject(morAutoStartManager);
         // Sorting happens in place on config.powerInfo, so the caller's array is reordered too;
         // the order is whatever AutoStartPowerInfoComparator defines.
         Arrays.sort(config.powerInfo, new AutoStartPowerInfoComparator());
         autoStartManager.reconfigure(config);

      } catch (Exception ex) {
         _logger.error("Cannot reconfigure AutoStartManager", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }
}
