/*
 * Supplies an OvsDiagramPortgroupVmsBuilder for a set of VM specs and port key strings; the
 * builder's own methods take no VM input.
 */
package com.vmware.vsphere.client.network.switchdiagram.api;

import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

public interface OvsDiagramPortgroupVmsBuilderFactory {

   public OvsDiagramPortgroupVmsBuilder getOvsDiagramPortgroupVmsBuilder(
         SwitchDiagramVmSpec vms[], String[] portKeys);

}
