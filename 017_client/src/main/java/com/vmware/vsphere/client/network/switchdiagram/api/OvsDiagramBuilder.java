/*
 * Turns one OpaqueSwitch into the VswitchDiagramModel used to draw it; instances come from
 * OvsDiagramBuilderFactory.
 */
package com.vmware.vsphere.client.network.switchdiagram.api;

import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchDiagramModel;

public interface OvsDiagramBuilder {
   public VswitchDiagramModel buildDiagramModel(OpaqueSwitch opaqueSwitch);
}
