/*
 * Resolves the distributed virtual switch manager of the vCenter service with the given GUID and
 * throws, rather than returning null, when it cannot be resolved.
 */
package com.vmware.vsphere.client.h5.network.backend.impl;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.network.backend.DistributedVirtualSwitchManagerFactory;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DistributedVirtualSwitchManagerFactoryImpl implements DistributedVirtualSwitchManagerFactory {

   private static final Log LOG = LogFactory.getLog(DistributedVirtualSwitchManagerFactoryImpl.class);

   @Override
   public DistributedVirtualSwitchManager getDistributedVirtualSwitchManager(String serviceGuid) {
      // A null GUID is rejected here with an IllegalArgumentException, before any lookup.
      Validate.notNull(serviceGuid);
      DistributedVirtualSwitchManager manager = null;

      // The service and its content may be null; either case leaves the manager null and falls
      // through to the throw below.
      VcService service = VimSessionUtil.getService(serviceGuid);

      if (service != null) {
         ServiceInstanceContent sic = service.getServiceInstanceContent();
         if (sic != null) {
            try {
               // Turns the switch manager reference held in the service content into a usable
               // managed object.
               manager = (DistributedVirtualSwitchManager) ManagedObjectUtil.getManagedObject(
                     sic.getDvSwitchManager());
            } catch (Exception e) {
               LOG.error("Failed to get DistributedVirtualSwitchManager for vcenter " + serviceGuid);
               // Any lookup failure is logged and rethrown unchecked, with the original exception
               // kept as the cause.
               throw new RuntimeException(e);
            }
         }
      }

      // Covers a missing service, missing content, or a lookup that returned null, so callers
      // never get null.
      if (manager == null) {
         String errorMessage = "Failed to get DistributedVirtualSwitchManager for vcenter " + serviceGuid;
         LOG.error(errorMessage);
         throw new RuntimeException(errorMessage);
      }

      return manager;
   }

}
