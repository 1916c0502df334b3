/*
 * Query-bound view that decides whether VMCP can apply to a VM, given fault tolerance. It reads
 * the VM's FT role, its secondaries, and the ftVmcpSupported capability of the VM's host and of
 * each secondary's host. isVmcpSupportedForVm combines these into one answer.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("VirtualMachine")
public class VmVmcpSupportData extends IdentifiableQueryBinding {

   /**
    * Host with VM's
    */
   @Relationship("VirtualMachine/host")
   @Property("HostSystem/capability/ftVmcpSupported")
   public transient Boolean isFtVmcpSupportedOnVmHost;

   /**
    * Secondaries VM's.
    */
   @Property("VirtualMachine/secondaries")
   public transient ManagedObjectReference[] secondaryVMs;

   /**
    * Fault tolerance role of the VM.
    */
   @Property("VirtualMachine/ftRole")
   public transient Integer ftRole;

   /**
    * Hosts for the secondaries VM's
    */
   @Relationship({"VirtualMachine/secondaries",
         "VirtualMachine/host"})
   @Property("HostSystem/capability/ftVmcpSupported")
   public transient Boolean[] ftVmcpSupportedOnSecondaryVmsHosts;

   /**
    * VM is supporting VMCP or not
    *
    * @return true if the VM supports VMCP
    */
   public boolean isVmcpSupportedForVm() {
      boolean isVmcpSupported = true;

      // A null role or a role below 1 always counts as supported. Otherwise the primary host must
      // report TRUE, and when there are secondaries, each secondary host value must be TRUE as
      // well.
      if (ftRole != null && ftRole.intValue() >= 1) {
         if (isFtVmcpSupportedOnVmHost != null && isFtVmcpSupportedOnVmHost) {
            if (secondaryVMs != null && secondaryVMs.length > 0) {
               // Fewer host capability values than secondaries leaves some host unaccounted for,
               // so the VM counts as unsupported. For example, 2 secondaries with 1 value gives
               // false.
               if (secondaryVMs.length > ftVmcpSupportedOnSecondaryVmsHosts.length) {
                  isVmcpSupported = false;
               } else {
                  for(Boolean isFtVmcpSupportedOnHost : ftVmcpSupportedOnSecondaryVmsHosts) {
                     // A null entry counts as unsupported, and one false value makes the whole
                     // result false.
                     isVmcpSupported = isVmcpSupported && Boolean.TRUE.equals(isFtVmcpSupportedOnHost);
                  }
               }
            }
         } else {
            isVmcpSupported = false;
         }
      }

      return isVmcpSupported;
   }

}
