/*
 * Factory for port group VM builders. Each of its three overloads creates a new
 * SwitchDiagramPortgroupVmsBuilderImpl on every call and passes its arguments, unchecked, to the
 * matching constructor. Beyond the spec, DVS UUID and portgroup keys, the overloads add external
 * pNIC candidates and then NSX portgroup keys.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramPortgroupVmsBuilder;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramPortgroupVmsBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;

public class SwitchDiagramPortgroupVmsBuilderFactoryImpl
      implements SwitchDiagramPortgroupVmsBuilderFactory {

   /**
    * Passes neither external pNIC candidates nor NSX keys, so the three-argument constructor
    * decides how their absence is handled.
    */
   public SwitchDiagramPortgroupVmsBuilder getSwitchDiagramPortgroupVmsBuilder(
         SwitchDiagramSpec switchDiagramSpec,
         String dvsUuid,
         String[] portgroupKeys)  {
      return new SwitchDiagramPortgroupVmsBuilderImpl(switchDiagramSpec,
            dvsUuid, portgroupKeys);
   }
   
   /**
    * Adds the external pNIC candidates but no NSX keys.
    */
   public SwitchDiagramPortgroupVmsBuilder getSwitchDiagramPortgroupVmsBuilder(
         SwitchDiagramSpec switchDiagramSpec,
         String dvsUuid,
         String[] portgroupKeys,
         SwitchDiagramExternalPnicSpec[] externalPnicCandidates) {
      return new SwitchDiagramPortgroupVmsBuilderImpl(switchDiagramSpec,
            dvsUuid, portgroupKeys, externalPnicCandidates);
   }

   /**
    * Same as the overload above, with the keys of the NSX portgroups among the requested ones.
    */
   public SwitchDiagramPortgroupVmsBuilder getSwitchDiagramPortgroupVmsBuilder(
         SwitchDiagramSpec switchDiagramSpec,
         String dvsUuid,
         String[] portgroupKeys,
         SwitchDiagramExternalPnicSpec[] externalPnicCandidates,
         String[] nsxPortgroupKeys) {
      return new SwitchDiagramPortgroupVmsBuilderImpl(switchDiagramSpec,
            dvsUuid, portgroupKeys, externalPnicCandidates, nsxPortgroupKeys);
   }
}
