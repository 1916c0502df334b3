/*
 * Query-binding record for a VirtualApp target, holding its compute resource's datastores and its
 * granted privileges, read by the compute-resource validator.
 */
package com.vmware.vsphere.client.libraryItem.versioning.data;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("VirtualApp")
@SuppressWarnings("squid:S1104")
public class CheckoutTemplateVappData {

   @Property("VirtualApp/computeResourceDatastore")
   public ManagedObjectReference[] datastores;

   @Property("VirtualApp/grantedPrivileges")
   public String[] privileges;
}
