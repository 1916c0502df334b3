/*
 * Describes one datastore for the connectivity view: name, parent, host mounts, accessibility and
 * space figures. getHostKeys flattens the mounts into host references.
 */
package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds datastores in datastore cluster.
 */
@QueryBinding("Datastore")
public class DsClusterConnectivityDatastoreData extends IdentifiableQueryBinding {

   @Property("Datastore/name")
   public String name;

   @Property("Datastore/parent")
   public ManagedObjectReference parent;

   @Property("Datastore/host")
   public Datastore.HostMount[] hosts;

   @Property("Datastore/summary/accessible")
   public Boolean accessible;

   @Property("Datastore/summary/capacity")
   public long capacity;

   @Property("Datastore/info/freeSpace")
   public long freeSpace;

   @Property("Datastore/summary/uncommitted")
   public Long uncommitted;

   /**
    * Builds a new list each call, holding one key per HostMount in array order. When hosts is null
    * the result is an empty list, never null. Entries with duplicate keys are kept as they are.
    */
   public List<ManagedObjectReference> getHostKeys() {
      List<ManagedObjectReference> hostKeysArray = new ArrayList<>();
      if (hosts != null) {
         for (Datastore.HostMount host : hosts) {
            hostKeysArray.add(host.key);
         }
      }
      return hostKeysArray;
   }
}
