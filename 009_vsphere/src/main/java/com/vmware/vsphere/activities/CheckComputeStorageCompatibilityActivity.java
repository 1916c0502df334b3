/*
 * Checks that a placement built from optional pool, host and cluster ids can use a given
 * datastore. It first submits BuildPlacementTargetActivity through the executor as a child
 * activity and, in the next phase, re-checks the resulting PlacementTarget against the given ids.
 * When a host id was given, two further phases read the host's runtime state and then its
 * datastore list, failing with InvalidArgument if the host is unusable or cannot see the
 * datastore. Without a host, the target is returned right after the first check. Fields and named
 * futures carry state from one phase to the next.
 */
package com.vmware.vsphere.activities;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.impl.MessageKeys;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.utils.PlacementTargetValidatorUtil;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * Checks whether the given compute resource and storage are compatible. Fails otherwise with
 * proper exception.
 * </p>
 */
public class CheckComputeStorageCompatibilityActivity extends SimpleActivity<PlacementTarget> {

   private static final Logger logger = LoggerFactory
         .getLogger(CheckComputeStorageCompatibilityActivity.class);
   /**
    * Calls on PHASES name the next phase to run rather than running it, so each phase method runs
    * after its future has been registered.
    */
   private static final CheckComputeStorageCompatibilityActivity PHASES = Phases
         .of(CheckComputeStorageCompatibilityActivity.class);
   private static final String VALIDATE_PLACEMENT_TARGET_FUTURE =
         "validate-placement-target-future";
   private static final String GET_HOST_DATASTORES_FUTURE = "get-host-datastores-future";
   private static final String GET_HOST_RUNTIME_FUTURE = "get-host-runtime-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private AuthenticationUtil authenticationUtil;

   private String resourcePool;
   private String host;
   private String cluster;
   private String datastore;

   /**
    * Set when the child activity's future is read; the host checks that follow take the host
    * reference from it, not from the raw id.
    */
   private PlacementTarget placementTarget;

   private ManagedObjectReference datastoreRef;
   private String vcServerGuid;
   private ExecutionContext executionContext;

   public CheckComputeStorageCompatibilityActivity(String vcServerGuid, String resourcePool,
         String host, String cluster, String datastore, ExecutionContext executionContext) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vcServerGuid = vcServerGuid;
      this.resourcePool = resourcePool;
      this.host = host;
      this.cluster = cluster;
      this.datastore = datastore;
      this.executionContext = executionContext;
   }

   @Override
   public Phase phaseBegin() {
      // The datastore id is required; this assert only fires when assertions are enabled at
      // runtime.
      assert datastore != null;
      datastoreRef = IdUtils.getTypedMoRef(datastore, VimTypes.DATASTORE);

      return validatePlacementTarget();
   }

   private Phase validatePlacementTarget() {
      BuildPlacementTargetActivity buildPlacementTargetActivity = new BuildPlacementTargetActivity(
            vcServerGuid,resourcePool, host, cluster, executionContext);
      Future<PlacementTarget> getPlacementTargetFuture =
            executor.submit(buildPlacementTargetActivity);
      // The child activity's future is registered like the vSphere futures so that the next phase
      // can read the built target.
      registerFuture(VALIDATE_PLACEMENT_TARGET_FUTURE, getPlacementTargetFuture);
      return PHASES.phaseValidatePlacementTargetResult();
   }

   public Phase phaseValidatePlacementTargetResult() {
      placementTarget = getUncheckedFutureResult(VALIDATE_PLACEMENT_TARGET_FUTURE);

      //check if the resource pool, host, cluster and placementTarget object match
      PlacementTargetValidatorUtil
            .validatePlacementTarget(placementTarget, resourcePool, host, cluster);
      logger.debug("Validated placement target: {}", placementTarget);

      // Host state and datastore visibility are checked only for an explicit host; a target built
      // from a pool or a cluster alone finishes here.
      if (host != null) {
         return checkHostAccessible();
      } else {
         return finish(placementTarget);
      }
   }

   @SneakyThrows
   private Phase checkHostAccessible() {
      SamlToken token = authenticationUtil.getActAsToken(executionContext, vcServerGuid);
      // The handle is closed once the runtime read is registered; its result is read in the next
      // phase.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrowRaw(vcServerGuid, token)) {
         HostSystem hostSystem =
               vimHandle.getInventory().getHostSystem(placementTarget.getHostRef());
         BlockingFuture<RuntimeInfo> hostRuntimeFuture = new BlockingFuture<>();
         hostSystem.getRuntime(hostRuntimeFuture);
         registerFuture(GET_HOST_RUNTIME_FUTURE, hostRuntimeFuture);
         return PHASES.phaseGetHostRuntimeResult();
      }
   }

   public Phase phaseGetHostRuntimeResult() {
      RuntimeInfo hostRuntime = getUncheckedFutureResult(GET_HOST_RUNTIME_FUTURE);

      // The host is rejected if any condition holds: it is in maintenance mode, not powered on
      // (for example standby), or not connected. Because equals is called on the constants, a null
      // power or connection state also counts as unusable.
      if (hostRuntime.isInMaintenanceMode() || !HostSystem.PowerState.poweredOn
            .equals(hostRuntime.getPowerState())
            || !HostSystem.ConnectionState.connected.equals(hostRuntime.getConnectionState())) {
         // The error reports the host reference together with all three state values, so the
         // message shows which condition failed.
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.host_inaccessible,
               placementTarget.getHostRef(), hostRuntime.isInMaintenanceMode(),
               hostRuntime.getPowerState(), hostRuntime.getConnectionState());
      }
      //This compatibility check is only required when host is specified.
      return getHostDatastores();
   }

   @SneakyThrows
   private Phase getHostDatastores() {
      SamlToken token = authenticationUtil.getActAsToken(executionContext, vcServerGuid);
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrowRaw(vcServerGuid, token)) {
         HostSystem host = vimHandle.getInventory().getHostSystem(placementTarget.getHostRef());
         BlockingFuture<ManagedObjectReference[]> getDatastoresFuture = new BlockingFuture<>();
         host.getDatastore(getDatastoresFuture);
         registerFuture(GET_HOST_DATASTORES_FUTURE, getDatastoresFuture);
         return PHASES.phaseGetHostDatastoresResult();
      }
   }

   public Phase phaseGetHostDatastoresResult() {
      ManagedObjectReference[] datastores = getUncheckedFutureResult(GET_HOST_DATASTORES_FUTURE);
      // Only the id values are compared, so the reference type of each entry is ignored in the
      // match.
      List<String> datastoreIds =
            Stream.of(datastores).map(ManagedObjectReference::getValue).collect(Collectors.toList());
      logger.debug("Datastores accessible from host {} are {}", placementTarget.getHostRef().getValue(), datastoreIds);

      // For example, if the host sees datastore-11 and datastore-12 and datastore-13 was
      // requested, the check fails and the error names both ids.
      boolean isDatastoreAccessible = datastoreIds.contains(datastoreRef.getValue());
      if (!isDatastoreAccessible) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.datastore_inaccessible_from_host,
               datastoreRef.getValue(), placementTarget.getHostRef().getValue());
      }
      // The target is returned unchanged; these checks only decide whether the activity fails.
      return finish(placementTarget);
   }

}
