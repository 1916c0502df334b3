/*
 * Removes one port mirroring session from a distributed switch. The switch's current config
 * version and session list are read through a query binding. A config spec carrying a single
 * remove operation for the requested session key is then built and handed to the mutation service,
 * which applies it to the same switch reference.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.ConfigSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanConfigSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationOperationSpec.Operation;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vsphere.client.dvs.api.spec.DvsConfigSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringSpec;

public class DvsRemoveSpanSessionMutationProvider implements MutationProvider {

   private MutationService _mutationService;
   private QueryBindingService _queryBindingService;
   
   public DvsRemoveSpanSessionMutationProvider(MutationService mutationService,
         QueryBindingService queryBindingService) {
      _mutationService = mutationService;
      _queryBindingService = queryBindingService;
   }
   
   /**
    * Does one fetch and then one mutation call for the given switch, and returns the mutation
    * service's result unchanged.
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsPortMirroringSpec spec) {
      
      DvsPortMirroringQueryBinding queryBinding = _queryBindingService.prepare(
            DvsPortMirroringQueryBinding.class).fetch(dvsRef);
      
      DvsConfigSpec dvsConfigSpec = new DvsConfigSpec();
      dvsConfigSpec.configSpec = new ConfigSpec();
      // Copies the version that was just read, so the reconfigure is tied to the state the session
      // list came from.
      dvsConfigSpec.configSpec.configVersion = queryBinding.configVersion;
      
      VspanSession sessionToDelete = new VspanSession();
      sessionToDelete.key = spec.sessionKey;
      // The key sent is spec.sessionKey whether or not a fetched session matches it, because a
      // match assigns an equal key.
      for (VspanSession session : queryBinding.vspanSessions) {
         if (session.key.equals(spec.sessionKey)) {
            sessionToDelete.key = session.key;
         }
      }
      VspanConfigSpec vspanConfigSpec = new VspanConfigSpec();
      vspanConfigSpec.vspanSession = sessionToDelete;
      // Only the key is set on the session, since a removal only needs to identify the session.
      vspanConfigSpec.operation = Operation.remove.toString();
      dvsConfigSpec.configSpec.vspanConfigSpec = new VspanConfigSpec[] { vspanConfigSpec };

      return _mutationService.apply(dvsRef, dvsConfigSpec);
   }
}
