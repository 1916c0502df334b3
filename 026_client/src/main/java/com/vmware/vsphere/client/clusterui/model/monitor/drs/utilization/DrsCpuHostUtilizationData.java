/*
 * Host-level node of the CPU utilization tree: holds the host's core count and clock rate plus its
 * VMs from a nested query. It exposes only the powered-on VMs with CPU usage, each given a bar
 * width scaled against this host's total CPU capacity.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.List;

/**
 * Wrapper class for Drs cluster host CPU utilization data
 */
@QueryBinding("HostSystem")
public class DrsCpuHostUtilizationData extends HostUtilizationData {
   @Property("HostSystem/hardware/cpuInfo/numCpuCores")
   public transient int numCpuCores;

   @Property("HostSystem/hardware/cpuInfo/hz")
   public transient double hz;

   @NestedQueryBinding
   @Relationship("HostSystem/vm")
   transient DrsCpuVmUtilizationData[] vmData;

   /**
    * Each call recomputes and overwrites cpuBarWidth on the VM objects it returns; it returns an
    * empty list when vmData is null.
    */
   public List<DrsCpuVmUtilizationData> getPoweredOnVms() {
      List<DrsCpuVmUtilizationData> vmsPoweredOn =
            DrsClusterUtilizationUtil.filterPoweredOnVmsWithCpuUsage(vmData, this);
      return vmsPoweredOn;
   }
}
