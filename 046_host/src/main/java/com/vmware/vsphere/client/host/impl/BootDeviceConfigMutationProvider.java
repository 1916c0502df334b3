package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.host.config.BootDeviceConfigSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles boot device configuration mutations.
 */
public class BootDeviceConfigMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(BootDeviceConfigMutationProvider.class);

   /**
    * Boot device mutation handler, eventually changes the boot order and
    * reboots host if the rebootAfterApply option needs to be handled.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         BootDeviceConfigSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         // A reason is required only when a reboot is requested. This check runs first, so a
         // missing reason changes nothing on the host.
         if (spec.rebootAfterApply && StringUtil.isNullOrEmpty(spec.rebootReason)) {
            throw new IllegalArgumentException(
                  "Edit boot device options: missing reboot reason");
         }

         // The reason is logged as a user event before the boot device is changed, so it is
         // recorded even if the update fails. It is also logged when a reason is given without a
         // reboot.
         logRebootReason(hostRef, spec.rebootReason);

         HostSystem host = (HostSystem) ManagedObjectUtil
               .getManagedObject(hostRef);
         ConfigManager configManager = host.getConfigManager();
         BootDeviceSystem bootDeviceSystem = (BootDeviceSystem) ManagedObjectUtil
               .getManagedObject(configManager.bootDeviceSystem);

         // Update boot device.
         if (bootDeviceSystem != null) {
            // Do the updateBootDevice task
            bootDeviceSystem.updateBootDevice(spec.bootDeviceKey);

            // The reboot is reached only after updateBootDevice returned without an exception.
            if (spec.rebootAfterApply) {
               // Force the reboot operation to avoid reboot suppression.
               host.reboot(true);
            }
         }
      } catch (Exception ex) {
         _logger.error("Boot device mutation failed", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Sets the custom reboot reason for this operation.
    *
    * @param hostRef
    *           Host object
    * @param reason
    *           The user defined reason for this operation
    */
   private void logRebootReason(ManagedObjectReference hostRef, String reason)
         throws Exception {
      if (StringUtil.isNullOrEmpty(reason)) {
         _logger.info("Reboot reason is null or empty");
         return;
      }

      // A missing event manager makes logging a quiet no-op, and the mutation goes on.
      VcService vc = VimSessionUtil.getService(hostRef.getServerGuid());
      ManagedObjectReference emRef = vc.getServiceInstanceContent().eventManager;
      if (emRef == null) {
         // no event manager to log the reason to
         return;
      }

      EventManager em = (EventManager) ManagedObjectUtil.getManagedObject(emRef);
      em.logUserEvent(hostRef, reason);
   }
}
