/*
 * Extends the shared HA settings with the extra values the Edit HA wizard needs: VM tools
 * monitoring intervals, admission control percentages, orchestration readiness and heartbeat
 * datastore data. getHeartbeatDatastoreCandidates crosses the cluster's hosts with each
 * datastore's mounts to build the candidates. It writes host lists and preference flags onto the
 * datastore objects it returns, so those objects are shared state. getRequiredDatastoreMounts
 * reads the per-host heartbeat datastore count from the dasConfig options and falls back to
 * LEAST_NUMBER_OF_HOSTS.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.model.configuration.HostNameData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Model for Edit High Availability wizard.
 *
 */
@QueryBinding("ClusterComputeResource")
public class ClusterEditHaData extends ClusterBaseHaData {

   /**
    * Least number of hosts a heartbeat datastore candidate has to be mounted on.
    */
   private static final int LEAST_NUMBER_OF_HOSTS = 2;

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/failoverHosts")
   public HostNameData[] hostData;

   /**
    * Used for VM monitoring advanced settings section.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/failureInterval")
   public int vmToolsMonitorFailureInt;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/maxFailureWindow")
   public int vmToolsMonitorMaxFailureWindow;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/maxFailures")
   public int vmToolsMonitorMaxFailures;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmToolsMonitoringSettings/minUpTime")
   public int vmToolsMonitorMinUpTime;

   /**
    * Preferred heartbeat datastores.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/heartbeatDatastore")
   public transient ManagedObjectReference[] preferredHeartbeatDatastores;

   /**
    * Used for admission control and failover capacity sections.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/autoComputePercentages")
   public boolean autoComputePercentages;

   @Property("ClusterComputeResource/configurationEx/dasConfig/admissionControlPolicy/resourceReductionToToleratePercent")
   public int resourceReductionToToleratePercent;

   /**
    * Used for vApp Monitoring section.
    */
   @Property("ClusterComputeResource/configurationEx/orchestration/defaultVmReadiness/readyCondition")
   public String readyCondition;

   @Property("ClusterComputeResource/configurationEx/orchestration/defaultVmReadiness/postReadyDelay")
   public int postReadyDelay;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/restartPriorityTimeout")
   public int restartPriorityTimeout;

   /**
    * Used for heartbeat datastores
    */
   @Property("ClusterComputeResource/host/length")
   public int hostsInCluster;

   /**
    * Cluster host references; each candidate's host list is built in this array's order.
    */
   @Property("ClusterComputeResource/host")
   public transient ManagedObjectReference[] hosts;

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/datastore")
   public transient HeartbeatDatastoreCandidateData[] datastores;

   /**
    * Same property path as advancedOptions in the base class; getRequiredDatastoreMounts scans
    * this copy.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/option")
   public transient OptionValue[] options;

   @Property("ClusterComputeResource/pmemHaCapable")
   public boolean pmemHaCapable;

   @Property("ClusterComputeResource/pmemFailoverLevelPolicyResPct")
   public Integer pmemFailoverLevelPolicyResPct;

   /**
    * Heartbeat Datastore candidates are all the datastores that are mounted on at least two hosts in the cluster
    * and VSAN datastores should be excluded.
    */
   public Collection<HeartbeatDatastoreCandidateData> getHeartbeatDatastoreCandidates() {
      // Keyed by the datastore's provider reference, so datastores that share a provider collapse
      // into one candidate.
      Map<ManagedObjectReference, HeartbeatDatastoreCandidateData> heartbeatDatastores =
            new HashMap<ManagedObjectReference, HeartbeatDatastoreCandidateData>();

      // With no hosts or no datastores the loop is skipped and an empty collection is returned.
      if (!ArrayUtils.isEmpty(hosts) && !ArrayUtils.isEmpty(datastores)) {
         for (HeartbeatDatastoreCandidateData datastore : datastores) {

            // A null type is excluded along with the vsan and vsanD types, and the type match
            // ignores case.
            if (datastore.type == null
                  || "vsan".equalsIgnoreCase(datastore.type)
                  || "vsanD".equalsIgnoreCase(datastore.type)) {
               continue;
            }

            List<ManagedObjectReference> accessibleAndMountedHostMounts =
                  datastore.getAccessibleAndMountedHostsForDatastore();

            if (accessibleAndMountedHostMounts.isEmpty()) {
               continue;
            }

            // Picks up an entry already stored for this provider, so hosts found for a later
            // datastore with the same provider are appended to the earlier datastore's list.
            HeartbeatDatastoreCandidateData heartbeatDatastoreCandidate = heartbeatDatastores.get(datastore.provider);
            for (ManagedObjectReference host : hosts) {

               // Only cluster hosts that also appear in the datastore's accessible mounted list
               // count. The first match stores this datastore as the candidate.
               if (accessibleAndMountedHostMounts.contains(host)) {
                  if (heartbeatDatastoreCandidate == null) {
                     heartbeatDatastoreCandidate = datastore;
                     heartbeatDatastores.put(datastore.provider, heartbeatDatastoreCandidate);
                  }

                  if (heartbeatDatastoreCandidate.accessibleAndMountedHosts == null) {
                     heartbeatDatastoreCandidate.accessibleAndMountedHosts =
                           new ArrayList<ManagedObjectReference>();
                  }
                  heartbeatDatastoreCandidate.accessibleAndMountedHosts.add(host);
               }
            }

            // Remove datastores that do not satisfy the min hosts required number
            if (heartbeatDatastoreCandidate != null && (heartbeatDatastoreCandidate.accessibleAndMountedHosts == null
                  || heartbeatDatastoreCandidate.accessibleAndMountedHosts.size() < LEAST_NUMBER_OF_HOSTS)) {
               // The check uses the host list accumulated for the provider. With cluster hosts h1,
               // h2 and h3, a datastore mounted on h2 alone ends with one host and is dropped,
               // while one mounted on h1 and h3 keeps two hosts and stays.
               heartbeatDatastores.remove(datastore.provider);
            }
         }

         // Mark preferred datastores.
         if (preferredHeartbeatDatastores != null) {
            // A set gives constant-time lookups. Every remaining candidate gets isPreferred set to
            // true or false, but when no preferred list exists the flag is left untouched.
            Set<ManagedObjectReference> preferredHbDsRefs =
                  new HashSet<ManagedObjectReference>(Arrays.asList(preferredHeartbeatDatastores));

            for (HeartbeatDatastoreCandidateData heartbeatDatastore : heartbeatDatastores.values()) {
               heartbeatDatastore.isPreferred = preferredHbDsRefs.contains(heartbeatDatastore.provider);
            }
         }
      }

      // Returns the map's live values view, whose order follows HashMap iteration rather than
      // datastore order.
      return heartbeatDatastores.values();
   }

   /**
    * Retrieves the required datastore mounts. The number of datastore mounts are set through option
    * "das.heartbeatDsPerHost".
    */
   public int getRequiredDatastoreMounts() {
      // The number of heartbeatDsPerHost is set to 2 by default.
      int result = LEAST_NUMBER_OF_HOSTS;

      if (options != null) {
         // Stops at the first das.heartbeatDsPerHost option. Its value must be a String holding a
         // decimal integer, or the cast or Integer.parseInt throws.
         for (OptionValue option : options) {

            if ("das.heartbeatDsPerHost".equals(option.getKey())) {
               result = Integer.parseInt((String) option.getValue());
               break;
            }
         }
      }
      return result;
   }
}
