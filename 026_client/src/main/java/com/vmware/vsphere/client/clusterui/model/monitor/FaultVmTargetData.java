/*
 * VM monitor target that also carries the VM's current host reference and, through a relationship
 * hop to that host, the host's name. Equality and hashing extend the superclass versions with both
 * fields.
 */
package com.vmware.vsphere.client.clusterui.model.monitor;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;

@QueryBinding("VirtualMachine")
public class FaultVmTargetData extends VmMonitorTargetData {

   @Property("VirtualMachine/runtime/host")
   public ManagedObjectReference host;

   /**
    * The relationship follows runtime/host to the HostSystem, so the name is read from the host
    * rather than from the VM.
    */
   @Relationship({ "VirtualMachine/runtime/host" })
   @Property("HostSystem/name")
   public String hostName;

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Comparing exact classes rather than using instanceof means an instance of a subclass never
      // equals one of this class.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      if (!super.equals(o)) {
         return false;
      }

      FaultVmTargetData that = (FaultVmTargetData) o;

      // Null-safe comparison: two null hosts, or two null names, count as equal.
      return (host != null ? host.equals(that.host) : that.host == null) &&
             (hostName != null ? hostName.equals(that.hostName) : that.hostName == null);
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      // Multiplying by 31 at each step mixes the fields in order, so equal objects get equal
      // hashes, as equals requires.
      result = 31 * result + (host != null ? host.hashCode() : 0);
      result = 31 * result + (hostName != null ? hostName.hashCode() : 0);
      return result;
   }
}
