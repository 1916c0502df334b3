/*
 * Pairs a SwitchDiagramDvsSpec with the switch's uplink and non-uplink ports, and flags whether it
 * carries only VM data.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;

public class SwitchDiagramSpec {

   public SwitchDiagramDvsSpec dvsSpec;

   public boolean includesOnlyVmsData = false;

   public DistributedVirtualPort[] nonUplinkPorts;

   public DistributedVirtualPort[] uplinkPorts;

}
