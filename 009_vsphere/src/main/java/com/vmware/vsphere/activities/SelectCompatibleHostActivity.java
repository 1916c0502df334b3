/*
 * Picks one usable host for a datastore within a cluster that is either given directly or taken
 * from a resource pool's owner, returning that host's managed object reference as the activity
 * result. Each step borrows a vCenter handle, starts an asynchronous property read, registers its
 * future under a key, and returns the next phase, which reads the result back. The cluster's hosts
 * are intersected with the hosts that can access the datastore. Candidates are then drawn at
 * random and removed from the shared pool one by one, and rejected until one is connected, powered
 * on, not in maintenance mode and neither of the excluded hardware models nor a vSAN witness. An
 * error finish ends the activity whenever a lookup yields nothing or the pool runs empty.
 */
package com.vmware.vsphere.activities;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.impl.MessageKeys;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to find a random compatible host
 */
public class SelectCompatibleHostActivity extends
      SimpleActivity<ManagedObjectReference> {
   private static final Logger logger = LoggerFactory
         .getLogger(SelectCompatibleHostActivity.class);

   /**
    * Calls on this instance only build the Phase that a step returns; the called method and its
    * arguments say which public phase runs next.
    */
   private static final SelectCompatibleHostActivity PHASES = Phases.of(SelectCompatibleHostActivity.class);
   /**
    * Future keys: each is registered by one step and read back by the phase that step returns, so
    * a key is never read before it is registered.
    */
   private static final String GET_DATASTORE_HOSTS_FUTURE = "get-datastore-hosts-future";
   private static final String GET_RP_CLUSTER_FUTURE = "get-rp-cluster-future";
   private static final String GET_RP_CLUSTER_HOSTS_FUTURE = "get-rp-cluster-hosts-future";
   private static final String GET_WITNESS_HOST_FUTURE = "get-witness-host-future";
   private static final String GET_HOST_SUMMARY_FUTURE = "get-host-summary-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Autowired
   private AuthenticationUtil authenticationUtil;

   /**
    * Raw identifiers as passed in; phaseBegin and the later steps turn them into typed references.
    */
   private String resourcePool;
   private String cluster;
   private String datastore;

   private ManagedObjectReference datastoreRef;
   private ManagedObjectReference resourcePoolRef;
   private ManagedObjectReference clusterRef;
   private String vcServerGuid;
   private ExecutionContext executionContext;
   /**
    * Remaining candidates, shared across the retry loop: each draw removes one host, so a rejected
    * host is never tried again and the loop ends when the list is empty.
    */
   private ArrayList<ManagedObjectReference> compatibleHostRefs;

   public SelectCompatibleHostActivity(String vcServerGuid,
      String resourcePool,
      String cluster,
      String datastore,
      ExecutionContext executionContext) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vcServerGuid = vcServerGuid;
      this.resourcePool = resourcePool;
      this.cluster = cluster;
      this.datastore = datastore;
      this.executionContext = executionContext;
   }

   /**
    * The datastore reference is always built, but a cluster or a resource pool is required. If a
    * cluster is given it takes precedence: with both cluster c1 and pool rp1, the owner of rp1 is
    * never looked up and c1 is used.
    */
   public Phase phaseBegin() {
      this.datastoreRef = IdUtils.getTypedMoRef(this.datastore, VimTypes.DATASTORE);
      if ((this.cluster == null) && (this.resourcePool == null)) {
         return finish(VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.cluster_or_resource_pool_required_for_host_selection));
      }
      if (this.resourcePool != null) {
         this.resourcePoolRef = IdUtils.getTypedMoRef(this.resourcePool, VimTypes.RESOURCE_POOL);
      }
      if (this.cluster != null) {
         this.clusterRef = IdUtils.getTypedMoRef(this.cluster, VimTypes.CLUSTER);
         return getDatastoreHosts();
      }
      return getResourcePoolCluster();
   }

   /**
    * Lombok's SneakyThrows lets checked exceptions from borrowing or closing the handle propagate
    * without being declared.
    */
   @SneakyThrows
   private Phase getResourcePoolCluster() {
      logger.trace("Fetching the cluster for resource pool {}", this.resourcePool);
      SamlToken token = this.authenticationUtil.getActAsToken(this.executionContext, this.vcServerGuid);
      // The handle is closed as soon as the future is registered; the result is consumed in the
      // next phase.
      try (VcVimHandle vimHandle = this.vcVimHandleFactory.borrowRaw(this.vcServerGuid, token)) {
         ResourcePool resourcePoolEntity = vimHandle
            .getInventory()
            .getResourcePool(this.resourcePoolRef);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         resourcePoolEntity.getOwner(future);
         registerFuture(GET_RP_CLUSTER_FUTURE, future);
         return PHASES.phaseGetResourcePoolClusterResult();
      }
   }

   public Phase phaseGetResourcePoolClusterResult() {
      this.clusterRef = getUncheckedFutureResult(GET_RP_CLUSTER_FUTURE);
      // A null owner ends the activity with an invalid-argument error that names the resource
      // pool.
      if (this.clusterRef == null) {
         return finish(VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.cannot_find_cluster_for_resource_pool,
               this.resourcePoolRef.getValue()));
      }
      logger.trace("Got cluster {} for resource pool {}",
            this.clusterRef.getValue(),
            this.resourcePoolRef.getValue());
      return getDatastoreHosts();
   }

   @SneakyThrows
   private Phase getDatastoreHosts() {
      logger.trace("Fetching hosts that can access the datastore {}", this.datastoreRef.getValue());
      SamlToken token = this.authenticationUtil.getActAsToken(this.executionContext, this.vcServerGuid);
      try (VcVimHandle vimHandle = this.vcVimHandleFactory.borrowRaw(this.vcServerGuid, token)) {
         Datastore datastore = vimHandle
            .getInventory()
            .getDatastore(this.datastoreRef);
         BlockingFuture<Datastore.HostMount[]> future = new BlockingFuture<Datastore.HostMount[]>();
         datastore.getHost(future);
         registerFuture(GET_DATASTORE_HOSTS_FUTURE, future);
         return PHASES.phaseGetDatastoreHostsResult();
      }
   }

   public Phase phaseGetDatastoreHostsResult() {
      List<ManagedObjectReference> datastoreHosts = new ArrayList<>();
      Datastore.HostMount[] hostMounts = getUncheckedFutureResult(GET_DATASTORE_HOSTS_FUTURE);
      // Only mounts reporting accessible are kept, so a host that has the datastore mounted but
      // cannot reach it is filtered out here.
      for (Datastore.HostMount hostMount : hostMounts) {
         if (hostMount.getMountInfo().getAccessible()) {
            datastoreHosts.add(hostMount.getKey());
         }
      }
      logger.trace("Hosts {} can access the datastore {}", datastoreHosts, this.datastoreRef.getValue());
      return getClusterHosts(datastoreHosts);
   }

   @SneakyThrows
   private Phase getClusterHosts(List<ManagedObjectReference> datastoreHosts) {
      SamlToken token = this.authenticationUtil.getActAsToken(this.executionContext, this.vcServerGuid);
      try (VcVimHandle vimHandle = this.vcVimHandleFactory.borrowRaw(this.vcServerGuid, token)) {
         BlockingFuture<ManagedObjectReference[]> future = new BlockingFuture<ManagedObjectReference[]>();
         vimHandle.getInventory().getCluster(this.clusterRef).getHost(future);
         registerFuture(GET_RP_CLUSTER_HOSTS_FUTURE, future);
      }
      // The datastore host list is passed to the next phase as an argument rather than stored in a
      // field.
      return PHASES.phaseGetClusterHostsResult(datastoreHosts);
   }

   public Phase phaseGetClusterHostsResult(List<ManagedObjectReference> datastoreHosts) {
      ManagedObjectReference[] clusterHostRefs = getUncheckedFutureResult(GET_RP_CLUSTER_HOSTS_FUTURE);
      // Covers both a null and a zero-length host array.
      if (ArrayUtils.isEmpty(clusterHostRefs)) {
         return finish(VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.cannot_find_accessible_cluster_host,
               this.clusterRef.getValue()));
      }
      // Copied into an ArrayList because Arrays.asList is fixed-size, and retainAll and the later
      // remove calls need a mutable list. For example, cluster [h1,h2,h3] and datastore hosts
      // [h2,h3,h9] leave [h2,h3].
      this.compatibleHostRefs = new ArrayList<>(Arrays.asList(clusterHostRefs));
      this.compatibleHostRefs.retainAll(datastoreHosts);
      return getClusterHost();
   }

   /**
    * Entry point of the retry loop; each rejection in the later phases comes back here to draw
    * another candidate.
    */
   private Phase getClusterHost() {
      // Reached either when the intersection was empty or after every candidate has been rejected;
      // both produce the same error, naming the cluster and the datastore.
      if (this.compatibleHostRefs.isEmpty()) {
         return finish(VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.cannot_find_accessible_datastore_cluster_host,
               this.clusterRef.getValue(), this.datastoreRef.getValue()));
      }
      // Draws one index uniformly in [0, size); with 3 candidates it is 0, 1 or 2, and removing
      // that entry leaves 2 for any retry.
      int randomIndex = new Random().ints(0, this.compatibleHostRefs.size()).findFirst().getAsInt();
      ManagedObjectReference clusterHostRef = this.compatibleHostRefs.remove(randomIndex);
      return checkHostAvailable(clusterHostRef);
   }

   @SneakyThrows
   private Phase checkHostAvailable(ManagedObjectReference clusterHostRef) {
      SamlToken token = this.authenticationUtil.getActAsToken(this.executionContext, this.vcServerGuid);
      try (VcVimHandle vimHandle = this.vcVimHandleFactory.borrowRaw(this.vcServerGuid, token)) {
         HostSystem hostSystem = vimHandle
            .getInventory()
            .getHostSystem(clusterHostRef);
         BlockingFuture<Summary> future = new BlockingFuture<Summary>();
         hostSystem.getSummary(future);
         registerFuture(GET_HOST_SUMMARY_FUTURE, future);
         return PHASES.phaseGetHostSummaryResult(clusterHostRef);
      }
   }

   /**
    * Receives the host's summary; one failing runtime condition is enough to skip the host.
    */
   public Phase phaseGetHostSummaryResult(ManagedObjectReference clusterHostRef) {
      Summary summary = getUncheckedFutureResult(GET_HOST_SUMMARY_FUTURE);
      RuntimeInfo runtime = summary.getRuntime();
      // The power and connection states are compared with equals on the constant, so a null state
      // counts as unavailable instead of throwing.
      if (runtime.isInMaintenanceMode() ||
            (!HostSystem.PowerState.poweredOn.equals(runtime.getPowerState())) ||
            (!HostSystem.ConnectionState.connected.equals(runtime.getConnectionState()))) {
         logger.debug("Host {} is not available. Runtime status {}", clusterHostRef.getValue(), runtime);
         return getClusterHost();
      }
      logger.trace("Checking if host {} is a mobility agent or a vSAN witness host", clusterHostRef.getValue());
      return checkMobilityHost(clusterHostRef, summary);
   }

   /**
    * Uses the summary already fetched, so this check needs no extra remote call.
    */
   private Phase checkMobilityHost(ManagedObjectReference clusterHostRef, Summary summary) {
      String model = summary.getHardware().getModel();
      // Compared ignoring case; a matching host is skipped and another candidate is drawn.
      if ("VMware Mobility Platform".equalsIgnoreCase(model) ||
            "SkyLark 9".equalsIgnoreCase(model)) {
         logger.debug("Host {} is a mobility agent. Processing the next host in the cluster.",
               clusterHostRef.getValue());
         return getClusterHost();
      }
      return checkWitnessHost(clusterHostRef);
   }

   /**
    * Fetches the host's config manager, whose advanced-option reference the next phase uses to
    * query the witness setting.
    */
   @SneakyThrows
   private Phase checkWitnessHost(ManagedObjectReference clusterHostRef) {
      SamlToken token = this.authenticationUtil.getActAsToken(this.executionContext, this.vcServerGuid);
      try (VcVimHandle vimHandle = this.vcVimHandleFactory.borrowRaw(this.vcServerGuid, token)) {
         HostSystem host = vimHandle.getInventory().
               getHostSystem(clusterHostRef);
         BlockingFuture<ConfigManager> future = new BlockingFuture<ConfigManager>();
         host.getConfigManager(future);
         registerFuture(GET_WITNESS_HOST_FUTURE, future);
         return PHASES.phaseWitnessHostCheckResult(clusterHostRef);
      }
   }

   @SneakyThrows
   public Phase phaseWitnessHostCheckResult(ManagedObjectReference clusterHostRef) {
      ConfigManager configManager = getUncheckedFutureResult(GET_WITNESS_HOST_FUTURE);
      SamlToken token = this.authenticationUtil.getActAsToken(this.executionContext, this.vcServerGuid);
      try (VcVimHandle vimHandle = this.vcVimHandleFactory.borrowRaw(this.vcServerGuid, token)) {
         // A second handle is borrowed here because the earlier one was closed after registering
         // the future.
         OptionManager optionManager = (OptionManager) vimHandle
               .getManagedObject(OptionManager.class, configManager.getAdvancedOption());
         try {
            OptionValue[] queryResult = optionManager
                  .queryView("Misc.vsanWitnessVirtualAppliance");

            // If the result of the query is 1, then the selected host is a
            // witness host. Otherwise, the host is valid.
            long result = (Long) queryResult[0].getValue();
            // Any value other than 1 falls through to selecting this host.
            if (result == 1) {
               logger.debug("Host {} is a vSAN witness host. Processing the next host in the cluster.",
                     clusterHostRef.getValue());
               return getClusterHost();
            }
         } catch (InvalidName invalidName) {

            // If we catch an invalid name exception, it means the option is
            // unsupported. This means that the host is not a vSAN witness host.
            logger.warn("Host {} is not a vSAN witness host since could not lookup property {} in advanced host config manager.",
                  clusterHostRef.getValue(), "Misc.vsanWitnessVirtualAppliance");
         }
      }
      // Also reached after the caught lookup failure, so an unknown option counts as a pass.
      logger.debug("Selected compatible host {}.", clusterHostRef.getValue());
      return finish(clusterHostRef);
   }
}
