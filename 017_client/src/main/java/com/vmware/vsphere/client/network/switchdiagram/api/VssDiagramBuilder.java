/*
 * Turns one VirtualSwitch into the VswitchDiagramModel used to draw it; instances come from
 * VssDiagramBuilderFactory.
 */
package com.vmware.vsphere.client.network.switchdiagram.api;

import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchDiagramModel;

public interface VssDiagramBuilder {
   public VswitchDiagramModel buildDiagramModel(VirtualSwitch vSwitch);
}
