/*
 * Refreshes the PCI passthrough configuration of one host as a mutation. apply resolves the host
 * from its reference, reaches its PCI passthrough system through the host's config manager and
 * calls refresh on it. Any failure is reported on the returned result instead of being thrown.
 */
package com.vmware.vsphere.client.h5.host.vmdp;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.PciPassthruSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.vmdp.spec.HostVmdpRefreshSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostVmdpMutationProvider implements MutationProvider {
   private final static Log   _logger = LogFactory
         .getLog(HostVmdpMutationProvider.class);

   public HostVmdpMutationProvider() {
   }
   
   /**
    * refreshes the pci configuration on the host
    * @param hostRef 
    * @param spec - refresh spec for DirectPath
    * @return OperationResult
    */
   public OperationResult apply(ManagedObjectReference hostRef, HostVmdpRefreshSpec spec) {
	 // The entity is set before the try block, so the returned result names the host whether or
	 // not the refresh succeeds.
	 OperationResult opResult = new OperationResult();
	 opResult.entity = hostRef;
      try {
    	 //refresh PciConfiguration
          HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
          ConfigManager configMgr = host.getConfigManager();
          // The config manager only holds a reference to the passthrough system, so it has to be
          // resolved to a managed object before refresh can be called.
          PciPassthruSystem system = (PciPassthruSystem) ManagedObjectUtil.getManagedObject(configMgr.pciPassthruSystem);
          system.refresh();
      } catch (Exception e) {
          _logger.error("Exception when trying to refresh the PciConfiguration.", e);
          // Every exception, including a failed cast or a null config manager, ends up here. It is
          // converted into a method fault on the result, so apply itself never throws.
          opResult.error = MixedUtil.getMethodFault(e);
         }
      return opResult;
   }
}
