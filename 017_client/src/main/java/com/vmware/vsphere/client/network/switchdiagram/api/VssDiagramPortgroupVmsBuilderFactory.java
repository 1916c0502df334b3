/*
 * Supplies a VssDiagramPortgroupVmsBuilder for a set of VM specs and portgroup references; unlike
 * the OVS factory, it takes portgroup references instead of port key strings.
 */
package com.vmware.vsphere.client.network.switchdiagram.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

public interface VssDiagramPortgroupVmsBuilderFactory {
   public VssDiagramPortgroupVmsBuilder getVssDiagramPortgroupVmsBuilder(
         SwitchDiagramVmSpec[] vms,
         ManagedObjectReference[] portgroups);
}
