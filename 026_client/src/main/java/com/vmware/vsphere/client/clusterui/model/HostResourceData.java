/*
 * Binds a host's name, memory size, CPU figures, state label and icon for display as a row, for
 * example as a failover host in the HA summary.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.util.FormatUtil;

@QueryBinding("HostSystem")
public class HostResourceData extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/hardware/memorySize")
   public long memorySize;

   @Property("HostSystem/hardware/cpuInfo/hz")
   public transient long cpuMhz;

   @Property("HostSystem/hardware/cpuInfo/numCpuCores")
   public transient int numCpuCores;

   @Property("HostSystem/stateLabel")
   public String stateLabel;

   @Property("HostSystem/primaryIconId")
   public String iconId;

   public String getCpuCapacityText() {
      // Formatting of the capacity value is left entirely to FormatUtil.
      return FormatUtil.getFrequencyFormatted(new Long(getCpuCapacity()), 2, 1L, -1L, true);
   }

   public long getCpuCapacity() {
      // Product of the hz value and the core count, computed in long arithmetic; for example,
      // 2,000,000,000 and 8 give 16,000,000,000.
      return cpuMhz * numCpuCores;
   }
}
