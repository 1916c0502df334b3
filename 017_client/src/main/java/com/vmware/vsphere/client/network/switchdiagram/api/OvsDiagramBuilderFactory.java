/*
 * Creates an OvsDiagramBuilder for the host data held in an OvsDiagramSpec.
 */
package com.vmware.vsphere.client.network.switchdiagram.api;

import com.vmware.vsphere.client.network.switchdiagram.api.spec.OvsDiagramSpec;

public interface OvsDiagramBuilderFactory {
   public OvsDiagramBuilder getOvsDiagramBuilder(OvsDiagramSpec spec);
}
