/*
 * Query binding that reads a datastore's icon, name, host mounts and, through its parent pod
 * relationship, a nested DsClusterNameData. The protected helper reduces the mount array to the
 * hosts that report the datastore as both accessible and mounted.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Defines model object that describes a heartbeat datastore.
 */
@QueryBinding("Datastore")
public class HeartbeatDatastoreBaseData extends IdentifiableQueryBinding {
   @Property("Datastore/primaryIconId")
   public String iconId;

   @Property("Datastore/name")
   public String name;

   @NestedQueryBinding
   @Relationship("Datastore/parentPod")
   public DsClusterNameData dsClusterData;

   @Property("Datastore/host")
   transient public Datastore.HostMount[] hostMounts;

   /**
    * Keeps the key of each mount whose info reports both accessible and mounted; a null or empty
    * mount array yields an empty list, never null.
    */
   protected List<ManagedObjectReference> getAccessibleAndMountedHostsForDatastore() {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();

      if(!ArrayUtils.isEmpty(hostMounts)) {
         for(Datastore.HostMount hostMount : hostMounts) {
            MountInfo mountInfo = hostMount.getMountInfo();
            if (mountInfo.getAccessible() && mountInfo.getMounted()) {
               result.add(hostMount.getKey());
            }
         }
      }

      return result;
   }

}
