/*
 * One datastore row with its name, type, status, capacity and free space. Type, capacity and free
 * space are bound to the ".@formatted" form of their properties, so these fields hold strings.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.ManagedEntity;

@QueryBinding("Datastore")
public class ClusterVclsDatastoresData extends IdentifiableQueryBinding {
   @Property("Datastore/name")
   public String name;

   @Property("Datastore/specificType.@formatted")
   public String type;

   @Property("Datastore/overallStatus")
   public ManagedEntity.Status status;

   @Property("Datastore/summary/capacity.@formatted")
   public String capacity;

   @Property("Datastore/info/freeSpace.@formatted")
   public String free;
}
