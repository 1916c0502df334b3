package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.ft.VmFtCompatibleDatastores;

/**
 * Failures in every method surface as a checked Exception.
 */
public interface VmFaultToleranceServiceInternal {
   /**
    * Check compatibility of hosts for running a Fault Tolerance secondary VM for an existing VM.
    */
   ClusterComputeResource.FtCompatibleHostResult[] getFtCompatibleHosts(ManagedObjectReference vm,
                                                                        FaultToleranceConfigSpec ftConfigSpec)
      throws Exception;

   /**
    * Unlike the host check, this takes only the VM and no FT config spec.
    */
   VmFtCompatibleDatastores getFtCompatibleDatastores(ManagedObjectReference vm) throws Exception;

   /**
    * Check compatibility of hosts for running Fault Tolerance
    */
   ClusterComputeResource.FtCompatibilityResult getFaultToleranceCompatibility(ManagedObjectReference vm) throws Exception;
}
