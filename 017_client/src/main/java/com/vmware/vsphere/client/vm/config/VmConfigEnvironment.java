package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;

/**
 * Contains static VM environment data necessary for the client to generate a valid VM Config Spec for
 * reconfigure task.
 */
@Dto
public class VmConfigEnvironment {

   /**
    * @see com.vmware.vim.binding.vim.VirtualMachine#environmentBrowser
    */
   public ConfigOption configOption;

   /**
    * @see com.vmware.vim.binding.vim.vm.EnvironmentBrowser#configOptionDescriptor
    */
   public ConfigOptionDescriptor[] descriptors;

   /**
    * @see com.vmware.vim.binding.vim.vm.EnvironmentBrowser#queryConfigTarget
    */
   public ConfigTarget configTarget;

   /**
    * @see com.vmware.vim.binding.vim.vm.EnvironmentBrowser#queryTargetCapabilities
    */
   public Capability hostCapability;

   /**
    * Current power state of the VM. This allows us to determine if IDE devices can be added.
    */
   public VirtualMachine.PowerState powerState;

   /**
    * @see com.vmware.vim.binding.vim.vm.FileManager#datastoreBrowser
    */
   public ManagedObjectReference datastoreBrowser;

   /**
    * Set if VM is placed in a cluster. Having IsInCluster set to "false" means either VM is not placed in cluster
    * or vCenter does not support EVC.
    * When a VM is placed in a cluster and EVC is supported by the VC then set to (cluster.configurationEx.evcMode != null)
    * to make sure we get false if no EVC is enabled on the cluster but true if EVC is enabled on the cluster
    * (the EVC mode could have even been "disabled").
    */
   public Boolean isInCluster;

   // Small subset of cluster data necessary for reconfigure
   public VmConfigClusterData clusterData;

   /**
    * Declared as Number, so the concrete type is not fixed. Read it through intValue or
    * doubleValue, and check for null first.
    */
   public Number hostCpuMhz;

   /**
    * Nothing here requires a parent vApp, so expect null and check before use.
    */
   public ManagedObjectReference parentVApp;

   /**
    * IP pool data sits beside the parent vApp reference. Like it, this field may be null.
    */
   public VAppIpPoolData ipPoolData;

}
