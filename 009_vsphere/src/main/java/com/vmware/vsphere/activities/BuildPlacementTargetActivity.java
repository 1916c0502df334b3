/*
 * Resolves a VM placement target (a resource pool reference plus an optional host reference) from
 * string ids of a resource pool, host and cluster, as a chain of asynchronous phases. phaseBegin
 * turns the ids into typed managed object references. With neither a pool nor a host it goes
 * straight to fetching the cluster's root pool. Otherwise it first fetches the pool's owner and
 * the host's parent compute resource and has PlacementValidator check them against the cluster.
 * Each vSphere property read is registered as a named future and read in the next phase, so the
 * reference fields carry state between phases until finish receives the PlacementTarget.
 */
package com.vmware.vsphere.activities;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.validators.PlacementValidator;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity builds the placement target for a vm.
 *
 * The flow goes as follow.
 * 1. If neither a resource pool nor a host is specified, the root resource pool of the
 * specified cluster is fetched and used.
 *
 * 2. Otherwise the owner of the specified resource pool and the parent compute resource of the
 * specified host are fetched and validated against the specified cluster.
 *
 * 3. If no resource pool is specified, the root resource pool of the host's compute resource is
 * fetched and used.
 *
 */
@TransientActivity
public class BuildPlacementTargetActivity extends SimpleActivity<PlacementTarget> {

   private static final Logger logger = LoggerFactory.getLogger(BuildPlacementTargetActivity.class);
   /**
    * Calls on PHASES are used only as return values that name the next phase to run, so each
    * public phase method runs in a later step, after the futures registered before it can be read.
    */
   private static final BuildPlacementTargetActivity PHASES = Phases.of(BuildPlacementTargetActivity.class);
   /**
    * Keys pair each registerFuture call with the getUncheckedFutureResult call of the following
    * phase; a key must match on both sides.
    */
   private static final String GET_RESOURCE_POOL_OWNER_FUTURE = "get-resource-pool-owner-future";
   private static final String GET_HOST_COMPUTE_RESOURCE_FUTURE = "get-host-compute-resource-future";
   private static final String GET_RESOURCE_POOL_FUTURE = "get-resource-pool-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private PlacementValidator placementValidator;

   @Autowired
   private AuthenticationUtil authenticationUtil;

   /**
    * Raw ids as given by the caller, any of which may be null; they are passed unchanged to the
    * validator alongside the fetched references.
    */
   private String resourcePool;
   private String host;
   private String cluster;

   /**
    * Typed references built in phaseBegin; resourcePoolRef is overwritten with the fetched root
    * pool when no pool id was given.
    */
   private ManagedObjectReference resourcePoolRef;
   private ManagedObjectReference hostRef;
   private ManagedObjectReference clusterRef;
   private String vcServerGuid;
   private ExecutionContext executionContext;

   public BuildPlacementTargetActivity() {
   }

   public BuildPlacementTargetActivity(String vcServerGuid, String resourcePool, String host,
         String cluster, ExecutionContext executionContext) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vcServerGuid = vcServerGuid;
      this.resourcePool = resourcePool;
      this.host = host;
      this.cluster = cluster;
      this.executionContext = executionContext;
   }

   @Override
   public Phase phaseBegin() {
      if (resourcePool != null) {
         resourcePoolRef = IdUtils.getTypedMoRef(resourcePool, VimTypes.RESOURCE_POOL);
      }
      if (host != null) {
         hostRef = IdUtils.getTypedMoRef(host, VimTypes.HOST);
      }
      if (cluster != null) {
         clusterRef = IdUtils.getTypedMoRef(cluster, VimTypes.CLUSTER);
      }

      //if neither resource pool nor host is specified, the cluster's resource pool is used
      if (resourcePoolRef == null && hostRef == null) {
         return registerGetResourcePoolFuture(clusterRef);
      } else {
         // At least one of pool and host is known here, so their compute resources must be fetched
         // and validated before a pool is chosen.
         return registerGetComputeResourceFuture();
      }
   }

   @SneakyThrows
   private Phase registerGetComputeResourceFuture() {
      // The handle is closed by try-with-resources as soon as the futures are registered; their
      // results are only read in the next phase.
      try (VcVimHandle vimHandle = createVcVimHandle(vcServerGuid)) {
         ResourcePool resourcePool;
         HostSystem host;
         if (resourcePoolRef != null) {
            resourcePool = vimHandle.getInventory().getResourcePool(resourcePoolRef);

            // A resource pool's owner is the compute resource it belongs to, delivered
            // asynchronously into this future.
            BlockingFuture<ManagedObjectReference> rpOwnerFuture = new BlockingFuture<>();
            resourcePool.getOwner(rpOwnerFuture);
            registerFuture(GET_RESOURCE_POOL_OWNER_FUTURE, rpOwnerFuture);
         }
         if (hostRef != null) {
            host = vimHandle.getInventory().getHostSystem(hostRef);
            BlockingFuture<ManagedObjectReference> hostFuture = new BlockingFuture<>();
            // A host's parent is the compute resource that contains it, which the validator
            // compares with the pool owner and the cluster.
            host.getParent(hostFuture);
            registerFuture(GET_HOST_COMPUTE_RESOURCE_FUTURE, hostFuture);

         }
         return PHASES.phaseGetComputeResourceResult();
      }
   }

   /**
    * Reads only the futures that were registered, mirroring the null checks of
    * registerGetComputeResourceFuture; a compute resource that was not fetched stays null when
    * passed to the validator.
    */
   public Phase phaseGetComputeResourceResult() {
      ManagedObjectReference rpComputeResourceRef = null;
      ManagedObjectReference hostComputeResourceRef = null;
      if (resourcePoolRef != null) {
         rpComputeResourceRef = getUncheckedFutureResult(GET_RESOURCE_POOL_OWNER_FUTURE);
         logger.debug("Resource pool {} has compute resource: {}", resourcePoolRef.getValue(),
               rpComputeResourceRef.getValue());
      }
      if (hostRef != null) {
         hostComputeResourceRef = getUncheckedFutureResult(GET_HOST_COMPUTE_RESOURCE_FUTURE);
         logger.debug("Host {} has compute resource: {}", hostRef.getValue(),
               hostComputeResourceRef.getValue());
      }

      //placementValidator will help us validate the compute resource
      placementValidator.validateComputeResource(resourcePool, host, cluster, rpComputeResourceRef,
            hostComputeResourceRef, clusterRef);

      // With a host but no pool, the root pool of the host's compute resource is used; for
      // example, host h1 in cluster c1 yields c1's root pool. An explicit pool is kept as it is.
      if (resourcePoolRef == null) {
         return registerGetResourcePoolFuture(hostComputeResourceRef);
      } else {
         return onGetResourcePoolComplete();
      }
   }

   @SneakyThrows
   private Phase registerGetResourcePoolFuture(ManagedObjectReference computeResourceRef) {
      try (VcVimHandle vimHandle = createVcVimHandle(vcServerGuid)) {
         // Works both for a cluster reference from phaseBegin and for a host's compute resource
         // from phaseGetComputeResourceResult.
         ComputeResource computeResource =
               vimHandle.getInventory().getComputeResource(computeResourceRef);

         BlockingFuture<ManagedObjectReference> rpFuture = new BlockingFuture<>();
         computeResource.getResourcePool(rpFuture);
         registerFuture(GET_RESOURCE_POOL_FUTURE, rpFuture);

         return PHASES.phaseGetResourcePoolResult();
      }
   }

   public Phase phaseGetResourcePoolResult() {
      // Overwriting the field lets onGetResourcePoolComplete build the target the same way as on
      // the explicit-pool path.
      resourcePoolRef = getUncheckedFutureResult(GET_RESOURCE_POOL_FUTURE);
      logger.debug("Got resource pool {}", resourcePoolRef.getValue());
      return onGetResourcePoolComplete();
   }

   private Phase onGetResourcePoolComplete() {
      // hostRef stays null when only a pool or a cluster was given.
      PlacementTarget placementTarget = new PlacementTarget(resourcePoolRef, hostRef);
      return finish(placementTarget);
   }

   /**
    * Each call fetches an act-as token for the caller's execution context and borrows a raw
    * handle; the caller must close it.
    */
   private VcVimHandle createVcVimHandle(String vcServerGuid) {
      SamlToken token = authenticationUtil.getActAsToken(executionContext, vcServerGuid);
      return vcVimHandleFactory.borrowRaw(vcServerGuid, token);
   }
}
