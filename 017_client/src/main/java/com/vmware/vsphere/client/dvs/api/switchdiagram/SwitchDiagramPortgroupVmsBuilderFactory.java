/*
 * Creates a SwitchDiagramPortgroupVmsBuilder for one parent node of a diagram, from the diagram
 * spec and the VM values to cover. The three overloads add optional inputs in steps: first
 * external physical adapter specs, then the ids of expanded models.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram;

import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;

public interface SwitchDiagramPortgroupVmsBuilderFactory {
   /**
    * Smallest form: only the spec, the parent node id and the VM values.
    */
   SwitchDiagramPortgroupVmsBuilder getSwitchDiagramPortgroupVmsBuilder(SwitchDiagramSpec switchDiagramSpec,
         String parentNodeId, String[] vmValues);

   SwitchDiagramPortgroupVmsBuilder getSwitchDiagramPortgroupVmsBuilder(SwitchDiagramSpec switchDiagramSpec,
         String parentNodeId, String[] vmValues, SwitchDiagramExternalPnicSpec[] externalPnicSpecs);

   /**
    * Widest form, which also takes the expanded model ids.
    */
   SwitchDiagramPortgroupVmsBuilder getSwitchDiagramPortgroupVmsBuilder(SwitchDiagramSpec switchDiagramSpec,
         String parentNodeId, String[] vmValues, SwitchDiagramExternalPnicSpec[] externalPnicSpecs,
         String[] expandedModelsIds);
}
