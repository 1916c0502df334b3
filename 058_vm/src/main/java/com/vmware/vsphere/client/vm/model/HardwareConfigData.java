/*
 * Declares three VirtualMachine properties for the data service to fill into one object: the name,
 * the VM config context and the storage profile assignments.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;
import com.vmware.vsphere.client.vm.config.VmConfigContext;

@QueryBinding("VirtualMachine")
public class HardwareConfigData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;
   
   @Property("VirtualMachine/vmConfigContext")
   public VmConfigContext vmConfigContext;
   
   @Property("VirtualMachine/vmStorageProfileAssignments")
   public VmStorageProfileAssignmentsData vmStorageProfileAssignments;
}
