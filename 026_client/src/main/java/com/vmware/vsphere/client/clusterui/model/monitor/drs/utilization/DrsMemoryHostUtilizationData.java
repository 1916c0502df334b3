/*
 * Host-level node of the memory utilization tree: holds the host's memory size and its VMs from a
 * nested query. It exposes only the powered-on VMs with memory usage, after setting each one's
 * consumed and active bar widths against memorySize.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.List;

/**
 * Wrapper class for DRS cluster memory utilization data
 */
@QueryBinding("HostSystem")
public class DrsMemoryHostUtilizationData extends HostUtilizationData {
   @Property("HostSystem/hardware/memorySize")
   public transient double memorySize;

   @NestedQueryBinding
   @Relationship("HostSystem/vm")
   transient DrsMemoryVmUtilizationData[] vmData;

   /**
    * Each call overwrites both bar-width fields on the returned VMs; a null vmData gives an empty
    * list.
    */
   public List<DrsMemoryVmUtilizationData> getPoweredOnVms() {
      List<DrsMemoryVmUtilizationData> vmsPoweredOn =
            DrsClusterUtilizationUtil.filterPoweredOnVmsWithMemoryUsage(vmData, this);
      return vmsPoweredOn;
   }
}
