/*
 * Returns a new VssDiagramPortgroupVmsBuilderImpl for the given VM specs and selected network
 * references.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramPortgroupVmsBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

/**
 * Implementation of {@link VssDiagramPortgroupVmsBuilderFactory}
 */
public class VssDiagramPortgroupVmsBuilderFactoryImpl implements
      VssDiagramPortgroupVmsBuilderFactory {

   /*
    * (non-Javadoc)
    * @see com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramPortgroupVmsBuilderFactory#getVssDiagramPortgroupVmsBuilder(
    * com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec[], com.vmware.vim.binding.vmodl.ManagedObjectReference[])
    */
   @Override
   public VssDiagramPortgroupVmsBuilderImpl getVssDiagramPortgroupVmsBuilder(
         SwitchDiagramVmSpec[] vssDiagramVmsSpecs, ManagedObjectReference[] networkRefs) {
      // Each call creates a fresh builder, so portgroup models collected by one builder are never
      // shared with another.
      return new VssDiagramPortgroupVmsBuilderImpl(vssDiagramVmsSpecs, networkRefs);
   }
}
