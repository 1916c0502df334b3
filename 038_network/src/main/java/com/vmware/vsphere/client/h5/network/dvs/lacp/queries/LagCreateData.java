/*
 * Query binding whose public fields map to properties of the switch passed to fetch.
 * QueryBindingService fills them in, and LacpPropertyProvider reads them for both LAG dialog
 * models.
 */
package com.vmware.vsphere.client.h5.network.dvs.lacp.queries;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("VmwareDistributedVirtualSwitch")
public class LagCreateData {

   @Property("VmwareDistributedVirtualSwitch/lacpVlanOverrideAllowed")
   public boolean overrideVlanAllowed;

   @Property("VmwareDistributedVirtualSwitch/lacpIpfixOverrideAllowed")
   public boolean overrideNetFlowAllowed;

   @Property("VmwareDistributedVirtualSwitch/availableUplinkCount")
   public int availableUplinkCount;

   /**
    * Callers treat a null array as a switch with no LAGs.
    */
   @Property("VmwareDistributedVirtualSwitch/config/lacpGroupConfig")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs;
}
