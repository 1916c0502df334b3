/*
 * Declares the three fault tolerance queries for a virtual machine (compatible hosts, compatible
 * datastores and overall compatibility), which VmFaultToleranceServiceImpl answers through the
 * VM's cluster.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.ft.VmFtCompatibleDatastores;

public interface VmFaultToleranceServiceInternal {

   public ClusterComputeResource.FtCompatibleHostResult[] getFtCompatibleHosts(
         ManagedObjectReference vmRef, FaultToleranceConfigSpec placement)
         throws Exception;

   /**
    * VmFaultToleranceServiceImpl returns null here rather than throwing when no result can be
    * built.
    */
   public VmFtCompatibleDatastores getFtCompatibleDatastores(ManagedObjectReference vmRef)
         throws Exception;

   public ClusterComputeResource.FtCompatibilityResult getFaultToleranceCompatibility(
         ManagedObjectReference vmRef) throws Exception;
}
