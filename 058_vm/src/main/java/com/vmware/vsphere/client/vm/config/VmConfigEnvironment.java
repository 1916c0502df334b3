package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.ippool.vapp.VAppIpPoolData;

/**
 * Environmental information about the VM required for the configuration UI to
 * function correctly. Not intended to be a complete description of the
 * environment, only as much as the configuration UI requires.
 */
@data
public class VmConfigEnvironment extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   // Virtual machine config options
   // Descriptors for config options
   public ConfigOption configOption;
   /**
    * Descriptors of the available config options, paired with configOption above.
    */
   public ConfigOptionDescriptor[] descriptors;
   public ConfigTarget configTarget;
   public Capability hostCapability;

   public VirtualMachine.PowerState powerState;
   public ManagedObjectReference datastoreBrowser;
   /**
    * Boxed, so null is possible and must be handled apart from false.
    */
   public Boolean isInCluster;
   /**
    * Declared as Number, so readers pick the width through intValue or doubleValue.
    */
   public Number hostCpuMhz;
   public ManagedObjectReference parentVApp;
   public VAppIpPoolData ipPoolData;
}
