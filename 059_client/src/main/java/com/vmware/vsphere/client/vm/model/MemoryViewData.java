/*
 * Maps a VirtualMachine query result to the memory figures used by the Hardware tab. It holds the
 * allocation settings, two quick-stats usage values and the template flag. HardwareViewData nests
 * it.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.ResourceAllocationInfo;

/**
 * POJO class which used for data retrieve of the Hardware tab view.
 */
@QueryBinding("VirtualMachine")
public class MemoryViewData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/config/memoryAllocation")
   public ResourceAllocationInfo memoryAllocation;

   /**
    * The value is an int, so an absent stat reads as 0.
    */
   @Property("VirtualMachine/summary/quickStats/guestMemoryUsage")
   public int memoryUtilization;

   @Property("VirtualMachine/summary/quickStats/consumedOverheadMemory")
   public int overheadMemory;

   /**
    * Holds the same template property as HardwareViewData.isTemplate.
    */
   @Property("VirtualMachine/config/template")
   public boolean isVmTemplate;
}
