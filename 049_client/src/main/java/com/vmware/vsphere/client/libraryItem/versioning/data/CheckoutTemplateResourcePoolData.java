/*
 * Query-binding record for a ResourcePool target, holding the datastores of its compute resource
 * and the privileges granted on the pool, both checked by the compute-resource validator.
 */
package com.vmware.vsphere.client.libraryItem.versioning.data;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("ResourcePool")
@SuppressWarnings("squid:S1104")
public class CheckoutTemplateResourcePoolData {

   @Property("ResourcePool/computeResourceDatastore")
   public ManagedObjectReference[] datastores;

   @Property("ResourcePool/grantedPrivileges")
   public String[] privileges;
}
