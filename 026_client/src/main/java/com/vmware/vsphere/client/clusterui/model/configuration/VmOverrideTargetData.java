package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * The virtual machine of a VM override row: its name, icon and fault tolerance role.
 */
@QueryBinding("VirtualMachine")
public class VmOverrideTargetData extends IdentifiableQueryBinding {

   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/primaryIconId")
   public String primaryIconId;

   /**
    * 1 for the primary VM of a fault tolerant pair, above 1 for a secondary, null when the VM is
    * not fault tolerant.
    */
   @Property("VirtualMachine/ftRole")
   public transient Integer ftRole;

   public boolean isPrimaryVm() {
      return ftRole != null && ftRole.intValue() == 1;
   }

   public boolean isSecondaryVm() {
      return ftRole != null && ftRole.intValue() > 1;
   }
}
