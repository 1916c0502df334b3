/*
 * Holds the result of a switch diagram load: the switch's spec plus its ports, split into uplink
 * and non-uplink arrays.
 */
package com.vmware.vsphere.client.dvs.specs.switchdiagram;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vise.core.model.data;

@data
public class SwitchDiagramSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public boolean includesOnlyVmsData = false;

   public SwitchDiagramDvsSpec dvsSpec;
   public DistributedVirtualPort[] nonUplinkPorts;
   public DistributedVirtualPort[] uplinkPorts;

}
