/*
 * Declares the VirtualMachine properties the Hardware tab reads: config hardware, CPU demand and
 * allocation, virtualization and counter flags, version and scheduled upgrade. It also adds nested
 * bindings for memory data and for the VM's related datastores, distributed port groups and opaque
 * networks.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.vm.ScheduledHardwareUpgradeInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;

/**
 * The Hardware tab Data
 */
@QueryBinding("VirtualMachine")
public class HardwareViewData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/config/hardware")
   public VirtualHardware hardware;

   @Property("VirtualMachine/config/scheduledHardwareUpgradeInfo")
   public ScheduledHardwareUpgradeInfo upgrade;

   /**
    * Read from quick stats, so it is the current CPU demand figure rather than a configured value.
    */
   @Property("VirtualMachine/summary/quickStats/overallCpuDemand")
   public int cpuUtilization;

   @Property("VirtualMachine/config/cpuAllocation")
   public ResourceAllocationInfo cpuAllocation;

   @Property("VirtualMachine/config/nestedHVEnabled")
   public boolean hardwareVirtualization;

   @Property("VirtualMachine/config/vPMCEnabled")
   public boolean performanceCounters;

   @Property("VirtualMachine/config/version")
   public String vmVersion;

   /**
    * No relationship is given, so this nested binding is read for the same VM.
    */
   @NestedQueryBinding
   public MemoryViewData memoryData;

   /**
    * DatastoreInfo resolves to the model class in this package, not the vim binding that
    * DatastoreWithMountInfo extends. There is one element per datastore the VM is related to.
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/datastore")
   public DatastoreInfo[] datastoreInfo;

   @NestedQueryBinding
   @Relationship("VirtualMachine/dvPortGroup")
   public DvPortGroupViewData[] dvPortGroupData;

   @NestedQueryBinding
   @Relationship("VirtualMachine/opaquenetwork")
   public OpaqueNetworkViewData[] opaqueNetworkData;
}
