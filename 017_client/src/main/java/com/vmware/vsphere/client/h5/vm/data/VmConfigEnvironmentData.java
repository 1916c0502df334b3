/*
 * Gathers, in public fields, the config option and target, host capability, power state, datastore
 * and environment browser references, cluster and vApp data, and host CPU speed used when changing
 * a VM configuration.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;
import com.vmware.vsphere.client.vm.config.VmConfigClusterData;

/**
 * DTO object containing data required for modifying the VM configuration.
 */
@Dto
public class VmConfigEnvironmentData {
   public ConfigOption configOption;
   public ConfigTarget configTarget;
   public Capability hostCapability;
   public VirtualMachine.PowerState powerState;
   public ManagedObjectReference datastoreBrowser;
   /**
    * Boxed, so it can hold null as well as true or false.
    */
   public Boolean isInCluster;
   public VmConfigClusterData clusterData;
   public Number hostCpuMhz;
   public ManagedObjectReference parentVApp;
   public VAppIpPoolData ipPoolData;
   public ManagedObjectReference envBrowserRef;
}
