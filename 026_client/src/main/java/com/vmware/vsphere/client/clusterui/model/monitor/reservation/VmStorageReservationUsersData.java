package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

@QueryBinding("VirtualMachine")
/**
 * Represents a virtual machine for the storage reservation users data model.
 */
public class VmStorageReservationUsersData extends VmBaseReservationUsersData {
   @Property("VirtualMachine/virtualDisks")
   public VirtualDisk[] virtualDisks;

   @Property("VirtualMachine/ftRole")
   public Integer ftRole;

   /**
    * Transient, so Java serialization skips it; it is read only through getPrimaryVmRef.
    */
   @Property("VirtualMachine/config/ftInfo/primaryVM")
   transient Object primaryVmRef;

   /**
    * Returns the primary vm for VMs with FT role > 1, otherwise the provider
    * of this binding.
    */
   public Object getPrimaryVmRef() {
      // A null ftRole or a role of 1 falls back to this binding's provider; for example, a role of
      // 2 returns the primary VM reference instead.
      if (ftRole != null && ftRole > 1) {
         return primaryVmRef;
      } else {
         return super.provider;
      }
   }
}
