/*
 * Maps a cluster's HA settings on top of the shared base fields, adding DRS, persistent memory and
 * infrastructure update flags plus heartbeat datastore references. getPreferredHeartbeatDatastores
 * pairs the configured heartbeat datastores, loaded through a nested relationship, with the
 * cluster's hosts. It records on each datastore the hosts it is accessible and mounted on.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * ClusterHaData holds configuration for a cluster's HA and HA advanced settings.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterHaData extends ClusterBaseHaData {

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/configurationEx/dasConfig/heartbeatDatastore")
   private transient HeartbeatDatastoreData[] hbDatastores;

   /**
    * Infrastructure Update HA settings.
    */
   @Property("ClusterComputeResource/configurationEx/infraUpdateHaConfig.enabled")
   public boolean infraUpdateHaEnabled;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean drsEnabled;

   @Property("ClusterComputeResource/pmemHaCapable")
   public boolean pmemHaCapable;

   @Property("ClusterComputeResource/host")
   public transient ManagedObjectReference[] hosts;

   /**
    * Kept separate from hbDatastores, which is loaded through a nested relationship and feeds the
    * method below.
    */
   @Property("ClusterComputeResource/heartbeatDatastores")
   public HeartbeatDatastoreData[] heartbeatDatastores;

   /**
    * Returns all the configured heartbeat datastores, each filled with the cluster hosts
    * it is accessible and mounted on.
    */
   public HeartbeatDatastoreData[] getPreferredHeartbeatDatastores() {
      List<HeartbeatDatastoreData> result = new ArrayList<HeartbeatDatastoreData>();
      // Empty hosts or empty heartbeat datastores give an empty array.
      if (!ArrayUtils.isEmpty(hosts) && !ArrayUtils.isEmpty(hbDatastores)) {
         for (HeartbeatDatastoreData hbDatastore : hbDatastores) {

            List<ManagedObjectReference> accessibleAndMountedHostMounts =
                  hbDatastore.getAccessibleAndMountedHostsForDatastore();

            for (ManagedObjectReference host : hosts) {

               // Hosts are added in cluster order, and a datastore that matches no host keeps a
               // null host list.
               if (accessibleAndMountedHostMounts.contains(host)) {

                  if (hbDatastore.accessibleAndMountedHosts == null) {
                     hbDatastore.accessibleAndMountedHosts = new ArrayList<ManagedObjectReference>();
                  }
                  hbDatastore.accessibleAndMountedHosts.add(host);
               }
            }
            // Every configured datastore is returned, even one that is mounted on no cluster host.
            result.add(hbDatastore);
         }
      }

      return result.toArray(new HeartbeatDatastoreData[0]);
   }
}
