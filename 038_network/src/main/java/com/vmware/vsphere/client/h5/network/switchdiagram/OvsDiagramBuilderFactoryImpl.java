/*
 * Creates a new diagram builder for each spec, so each builder's lookup maps come from that spec
 * alone and builders share no state.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.OvsDiagramSpec;

public class OvsDiagramBuilderFactoryImpl implements
      OvsDiagramBuilderFactory {

   @Override
   public OvsDiagramBuilder getOvsDiagramBuilder(
         OvsDiagramSpec ovsDiagramSpec) {
      return new OvsDiagramBuilderImpl(ovsDiagramSpec);
   }

}
