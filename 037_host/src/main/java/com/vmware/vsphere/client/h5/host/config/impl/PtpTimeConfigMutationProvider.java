/*
 * Applies PTP time settings to a host in two independent steps. First, when the spec says whether
 * the PTP client should be on, it updates the "ptpd" service and its firewall rules, and it stops
 * the service if it is being disabled while running. Second, when a vnic is given, it selects that
 * vnic for the "ptp" NIC type. An exception in the first step skips the second, and it is logged
 * and returned in the result rather than thrown.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.config.spec.PtpTimeConfigSpec;
import com.vmware.vsphere.client.h5.host.config.spec.TimeConfigSpec;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;
import com.vmware.vsphere.client.h5.host.util.TimeConfigUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PtpTimeConfigMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(PtpTimeConfigMutationProvider.class);

   /**
    * The NIC type passed to VirtualNicManager.selectVnic.
    */
   private static final String PTP_NIC_TYPE = "ptp";
   /**
    * The key used both to look up the service and as the firewall ruleset key passed to
    * enableService.
    */
   private static final String PTP_SERVICE_KEY = "ptpd";
   
   public OperationResult apply(final ManagedObjectReference mor, final PtpTimeConfigSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = mor;

      // A null spec is reported as an IllegalArgumentException with a localized message, inside a
      // result whose entity is still set.
      if (spec == null) {
         String nullPtpSpecMsg = HostStringUtil.getString("error.nullPtpTimeConfigSpec");
         result.error = new IllegalArgumentException(nullPtpSpecMsg);
         return result;
      }

      try {

         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(mor);
         if (host == null) {
            // When the host cannot be resolved, the caller gets null, not a result object.
            return null;
         }

         ConfigManager configManager = host.getConfigManager();

         // A null enablePtpClient means "leave the service alone". Only an explicit true or false
         // changes anything.
         if (spec.enablePtpClient != null) {
            ManagedObjectReference serviceSystemMor = configManager
                  .getServiceSystem();
            ServiceSystem system = (ServiceSystem) ManagedObjectUtil
                  .getManagedObject(serviceSystemMor);

            Service ptpService = TimeConfigUtil
                  .getService(system, PTP_SERVICE_KEY);
            ManagedObjectReference firewallSystemMor = configManager
                  .getFirewallSystem();
            // With no firewall system on the host, neither the service enablement nor the stop is
            // attempted, even though the service was already looked up.
            if (firewallSystemMor != null) {
               FirewallSystem firewallSystem = (FirewallSystem) ManagedObjectUtil
                     .getManagedObject(firewallSystemMor);
               TimeConfigUtil.enableService(spec.enablePtpClient,
                     firewallSystem, ptpService, PTP_SERVICE_KEY);

               // enableService only switches the service and ruleset. A service that is still
               // running has to be stopped explicitly when PTP is being disabled.
               if (!spec.enablePtpClient && ptpService.running) {
                  TimeConfigUtil.changeServiceState(PTP_SERVICE_KEY,
                        TimeConfigSpec.Action.stop, system);
               }
            }
         }

         // The vnic and its key must both be set, and the host must have a virtual NIC manager.
         // Only the vnic value itself is passed to selectVnic.
         if (spec.vnic != null && spec.vnicKey != null
               && configManager.getVirtualNicManager() != null) {
            ManagedObjectReference vnicManagerMor = configManager
                  .getVirtualNicManager();
            VirtualNicManager vNicManager = (VirtualNicManager) ManagedObjectUtil
                  .getManagedObject(vnicManagerMor);
            vNicManager.selectVnic(PTP_NIC_TYPE, spec.vnic);
         }
      } catch (Exception ex) {
         _logger.error("Setting PTP Time configuration failed", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

}
