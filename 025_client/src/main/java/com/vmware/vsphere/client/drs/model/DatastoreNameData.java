/*
 * Holds a datastore's name, filled in by a query on Datastore objects, and returns it through
 * getName. It compares instances by that name together with the inherited provider field.
 */
package com.vmware.vsphere.client.drs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

import java.util.Objects;

/**
 * Bound to Datastore queries: the name of the object the binding was filled from.
 */
@QueryBinding("Datastore")
public class DatastoreNameData extends IdentifiableQueryBinding implements TargetNameData {

   @Property("Datastore/name")
   public String name;

   @Override
   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The exact class check means a HostNameData with the same name and provider never equals
      // this object.
      if (o == null || getClass() != o.getClass()) return false;
      DatastoreNameData that = (DatastoreNameData) o;
      return Objects.equals(name, that.name) && Objects.equals(provider, that.provider);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, provider);
   }
}
