/*
 * Query-binding record read for a HostSystem target, holding its connection state, maintenance
 * flag and disabled methods, the privileges on the host's resource pool (via a relationship) and
 * the host's datastores. Unlike the other checkout bindings, it extends IdentifiableQueryBinding.
 */
package com.vmware.vsphere.client.libraryItem.versioning.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
@SuppressWarnings("squid:S1104")
public class CheckoutTemplateHostData extends IdentifiableQueryBinding {

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property("HostSystem/runtime/inMaintenanceMode")
   public boolean inMaintenanceMode;

   /**
    * The validator treats the host as in transition only when both the enter and the exit
    * maintenance-mode tasks appear in this list.
    */
   @Property("HostSystem/disabledMethod")
   public String[] disabledMethods;

   @Relationship("HostSystem/resourcePool")
   @Property("ResourcePool/grantedPrivileges")
   public String[] rpPrivileges;

   @Property("HostSystem/datastore")
   public ManagedObjectReference[] datastores;
}
