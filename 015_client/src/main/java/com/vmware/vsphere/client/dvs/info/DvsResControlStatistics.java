/*
 * Serializable data object holding resource-control figures for one distributed switch, keyed by
 * its UUID: physical NIC link speeds, capacity ratio and counts, infrastructure and VM traffic
 * reservations, a VM traffic limit, and VM vNIC pool bandwidth totals, all as public fields.
 */
package com.vmware.vsphere.client.dvs.info;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class DvsResControlStatistics extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String dvsUuid;

   public int maxPnicLinkSpeed;
   public int minPnicLinkSpeed;
   public int pnicCapacityRatio;
   public int totalPnicCount;
   public int excludedPnicCount;
   public long totalPnicBandwidth;

   public int reservedInfrastructureTrafficBandwidth;

   public int reservedVmTrafficBandwidth;
   public int vmTrafficLimit;
   public long totalVmVnicPoolBandwidth;
   public long reservedVmVnicPoolBandwidth;
   public long aggregatedVmBandwidthReservation;
}
