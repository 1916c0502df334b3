/*
 * Binding of a VirtualMachine query that hands out the machine's name as a target name; equality
 * and hashing both use the name and the inherited provider.
 */
package com.vmware.vsphere.client.drs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

import java.util.Objects;

/**
 * Bound to VirtualMachine queries: the name of the object the binding was filled from.
 */
@QueryBinding("VirtualMachine")
public class VmNameData extends IdentifiableQueryBinding implements TargetNameData {

   @Property("VirtualMachine/name")
   public String name;

   @Override
   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Exact class comparison: a subclass instance never equals this one.
      if (o == null || getClass() != o.getClass()) return false;
      VmNameData that = (VmNameData) o;
      return Objects.equals(name, that.name) && Objects.equals(provider, that.provider);
   }

   @Override
   public int hashCode() {
      // Uses the same two fields as equals, so equal bindings hash alike.
      return Objects.hash(name, provider);
   }
}
