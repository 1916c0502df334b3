/*
 * Query binding that fetches a virtual machine's name and primary icon id, which fill the vm field
 * of each override row.
 */
package com.vmware.vsphere.client.dsclusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Basic Id data for SDRS Override VM.
 */
@QueryBinding("VirtualMachine")
public class VmOverrideData extends IdentifiableQueryBinding {

   @Property("VirtualMachine/name")
   public String name;
   
   @Property("VirtualMachine/primaryIconId")
   public String iconId;
}
