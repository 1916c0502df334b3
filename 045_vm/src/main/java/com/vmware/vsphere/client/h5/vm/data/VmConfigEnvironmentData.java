package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;

/**
 * Environment data related to VM configuration.
 */
@Dto
public class VmConfigEnvironmentData {

   /**
    * Class version
    */
   private static final long serialVersionUID = 1L;

   /**
    * Option data for the Host/Cluster specified by the VM's Computer Resource.
    */
   public ConfigOption configOption;

   /**
    * Target data for the Host/Cluster specified by the VM's Computer Resource.
    */
   public ConfigTarget configTarget;

   /**
    * Host's capability (i.e. CPU feature requirements)
    */
   public Capability hostCapability;

   /**
    * VM Power state
    */
   public VirtualMachine.PowerState powerState;

   /**
    * Datastore browser for folder of target VM
    */
   public ManagedObjectReference datastoreBrowser;

   /**
    * If the VM Compute Resource is a ClusterComputeResource - indicates
    * whether the Cluster has DRS enabled
    */
   public Boolean isInCluster;

   /**
    * CPU speed - either AverageCpuMhz for clusters, or CpuMhz for hosts
    */
   public Number hostCpuMhz;

   /**
    * For properties related to vApp environment/
    */
   public ManagedObjectReference parentVApp;
   /**
    * IP pool data for the vApp environment named by parentVApp.
    */
   public VAppIpPoolData ipPoolData;

   /**
    * Environment browser - used for obtaining the Config Target
    */
   public ManagedObjectReference envBrowserRef;
}
