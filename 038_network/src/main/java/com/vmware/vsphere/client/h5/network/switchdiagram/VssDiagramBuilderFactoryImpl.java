package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.VssDiagramSpec;

/**
 * @see VssDiagramBuilderFactory
 * Default implementation of {@link VssDiagramBuilderFactory} which creates
 * instances of {@link VssDiagramBuilderImpl}
 */
public class VssDiagramBuilderFactoryImpl implements VssDiagramBuilderFactory {

   /**
    * Each call returns a new builder for the given spec; no instance is cached or shared.
    */
   @Override
   public VssDiagramBuilderImpl getVssDiagramBuilder(VssDiagramSpec spec) {
      return new VssDiagramBuilderImpl(spec);
   }
}
