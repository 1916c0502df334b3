/*
 * Maps a SwitchDiagramSpec to the SwitchDiagramBuilder that produces that diagram's model.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram;

import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;

public interface SwitchDiagramBuilderFactory {
   SwitchDiagramBuilder getSwitchDiagramBuilder(SwitchDiagramSpec spec);
}
