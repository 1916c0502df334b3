/*
 * Gathers one virtual machine's data for the Hardware tab in one query. Flat fields come from
 * VirtualMachine property paths. The nested bindings pull memory data and the related datastores,
 * distributed portgroups and opaque networks, and each is read through its own binding class.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.vm.ScheduledHardwareUpgradeInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;

/**
 * POJO class which used for data retrieve of the Hardware tab view.
 */
@QueryBinding("VirtualMachine")
public class HardwareViewData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/virtualHardware")
   public VirtualHardware hardware;

   @Property("VirtualMachine/config/scheduledHardwareUpgradeInfo")
   public ScheduledHardwareUpgradeInfo upgrade;

   /**
    * Filled from the quick-stats overall CPU demand value. Because the field is a primitive it
    * cannot show a missing value, and 0 is its default.
    */
   @Property("VirtualMachine/summary/quickStats/overallCpuDemand")
   public int cpuUtilization;

   @Property("VirtualMachine/config/cpuAllocation")
   public ResourceAllocationInfo cpuAllocation;

   /**
    * Filled from nestedHVEnabled, so this flag tracks nested hardware virtualization.
    */
   @Property("VirtualMachine/config/nestedHVEnabled")
   public boolean hardwareVirtualization;

   @Property("VirtualMachine/config/flags/vvtdEnabled")
   public boolean vvtdEnabled;

   @Property("VirtualMachine/config/vPMCEnabled")
   public boolean performanceCounters;

   @Property("VirtualMachine/config/version")
   public String vmVersion;

   @Property("VirtualMachine/config/keyId")
   public CryptoKeyId cryptoKeyId;

   /**
    * Reads the same template property that MemoryViewData exposes as isVmTemplate.
    */
   @Property("VirtualMachine/config/template")
   public boolean isTemplate;

   @Property("VirtualMachine/runtime/powerState")
   public VirtualMachine.PowerState powerState;

   /**
    * Has no Relationship annotation, so its VirtualMachine properties are bound through
    * MemoryViewData directly.
    */
   @NestedQueryBinding
   public MemoryViewData memoryData;

   /**
    * One entry for each datastore reached through the VM's datastore relationship, each mapped by
    * DatastoreInfo.
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/datastore")
   public DatastoreInfo[] datastoreInfo;

   @NestedQueryBinding
   @Relationship("VirtualMachine/dvPortGroup")
   public DvPortGroupViewData[] dvPortGroupData;

   /**
    * Follows the opaquenetwork relationship, and OpaqueNetworkViewData binds each element.
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/opaquenetwork")
   public OpaqueNetworkViewData[] opaqueNetworkData;
}
