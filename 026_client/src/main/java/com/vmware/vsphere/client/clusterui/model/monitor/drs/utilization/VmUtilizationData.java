/*
 * Binds one virtual machine's name and power state as a query row for the DRS utilization view;
 * transient keeps the power state out of Java serialization.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.VirtualMachine;

@QueryBinding("VirtualMachine")
public class VmUtilizationData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/runtime/powerState")
   public transient VirtualMachine.PowerState powerState;
}
