/*
 * Builds a complete SwitchDiagramModel; the flag chooses whether empty port groups are loaded as
 * well.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram;

import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SwitchDiagramModel;

public interface SwitchDiagramBuilder {
   SwitchDiagramModel buildSwitchDiagramModel(boolean loadEmptyPortgroups);
}
