/*
 * Creates a VssDiagramBuilder for the host data held in a VssDiagramSpec.
 */
package com.vmware.vsphere.client.network.switchdiagram.api;

import com.vmware.vsphere.client.network.switchdiagram.api.spec.VssDiagramSpec;

public interface VssDiagramBuilderFactory {
   public VssDiagramBuilder getVssDiagramBuilder(VssDiagramSpec spec);
}
