/*
 * Creates a new builder on each call that shows which VMs sit on which OVS diagram portgroup,
 * passing the given VM specs and opaque network keys straight through with no checks here.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramPortgroupVmsBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramPortgroupVmsBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

public class OvsDiagramPortgroupVmsBuilderFactoryImpl implements
      OvsDiagramPortgroupVmsBuilderFactory {

   @Override
   public OvsDiagramPortgroupVmsBuilder getOvsDiagramPortgroupVmsBuilder(
         SwitchDiagramVmSpec[] ovsDiagramVmSpecs, String[] opaqueNetworkKeys) {
      return new OvsDiagramPortgroupVmsBuilderImpl(ovsDiagramVmSpecs, opaqueNetworkKeys);
   }

}
