/*
 * Holds a nested resource pool's runtime info and granted privileges, as read through the cluster
 * and host check data.
 */
package com.vmware.vsphere.client.vmui.provisioning.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("ResourcePool")
public class ResourcePoolData extends IdentifiableQueryBinding {

   @Property("ResourcePool/runtime")
   public ResourcePool.RuntimeInfo rpRuntime;

   @Property("ResourcePool/grantedPrivileges")
   public String[] privileges;

   /**
    * Exposes the inherited provider value cast to ManagedObjectReference; the cast fails if it
    * holds another type.
    */
   public ManagedObjectReference getProvider() {
      return (ManagedObjectReference) provider;
   }

}
