/*
 * Factory that builds a new SwitchDiagramBuilderImpl for each spec passed in, so no builder is
 * cached or shared between calls.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;

public class SwitchDiagramBuilderFactoryImpl implements SwitchDiagramBuilderFactory {

   @Override
   public SwitchDiagramBuilderImpl getSwitchDiagramBuilder(SwitchDiagramSpec switchDiagramSpec) {
      return new SwitchDiagramBuilderImpl(switchDiagramSpec);
   }

}
