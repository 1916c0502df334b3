/*
 * Applies a PCI passthrough configuration update to a host. apply resolves the host, its config
 * manager and its PciPassthruSystem in turn, checks the spec, and sends spec.configs to
 * updatePassthruConfig before calling refresh. A missing object at any step raises a
 * NullPointerException. Like any other exception, it is logged and turned into a fault on the
 * returned OperationResult, so callers learn of failures through the result.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.PciPassthruSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.host.config.PciPassthruUpdateSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PciPassthruMutationProvider implements MutationProvider
{
   private static final Log _logger = LogFactory.getLog(PciPassthruMutationProvider.class);

   /**
    * The spec is checked only after the host objects are looked up, so a null spec still costs
    * those lookups. The entity is set first, so error results also name the host.
    */
   public OperationResult apply(ManagedObjectReference hostSystemRef, PciPassthruUpdateSpec spec)
   {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostSystemRef;
      
      try
      {
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostSystemRef);
         if(host == null)
         {
            throw new NullPointerException("Host could not be found");
         }
         ConfigManager configMgr = host.getConfigManager();
         if(configMgr == null)
         {
            throw new NullPointerException("Config manager was null");
         }
         
         PciPassthruSystem system = (PciPassthruSystem)ManagedObjectUtil.getManagedObject(configMgr.pciPassthruSystem);
         if(system == null)
         {
            throw new NullPointerException("PciPassthruSystem was null");
         }

         if(spec == null || spec.configs == null)
         {
            throw new NullPointerException("PciPassthuUpdateSpec or member was null");
         }
         
         system.updatePassthruConfig(spec.configs);
         
         // refresh follows the update and is skipped when the update throws.
         system.refresh();
      }
      catch (Exception e)
      {
         _logger.error("Exception when trying to update the PciConfiguration.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }
}
