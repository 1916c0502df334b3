/*
 * Reads a virtual machine's name and its isNormalVMOrPrimaryFTVM flag straight from query
 * properties, with no logic of its own.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("VirtualMachine")
public class VmStartupData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/isNormalVMOrPrimaryFTVM")
   public boolean isNormalVMOrPrimaryFTVM;
}
