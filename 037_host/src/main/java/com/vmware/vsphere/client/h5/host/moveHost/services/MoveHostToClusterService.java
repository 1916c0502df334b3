/*
 * Performs the move of one host into a cluster once MoveHostService has chosen the DRS-enabled or
 * DRS-disabled path. Either path builds a ManagedEntityMoveSpec holding only the host reference
 * and applies it to the cluster through MutationService, unless a condition must be reported
 * first; then it returns a parameter map keyed by HelperConstants. Property lookups go through the
 * shared MoveHostMutationHelperProvider.
 */
package com.vmware.vsphere.client.h5.host.moveHost.services;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vsphere.client.h5.host.moveHost.MoveHostSpec;
import com.vmware.vsphere.client.h5.host.moveHost.MoveVmsAndRpsConfigSpec;
import com.vmware.vsphere.client.h5.host.moveHost.services.MoveHostMutationHelperProvider.HelperConstants;
import com.vmware.vsphere.client.mixed.ManagedEntityMoveSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The actual service which responsible to Move Host to Cluster.
 * 
 */
public class MoveHostToClusterService {

   /**
    * Target cluster property read as a boolean and reported in the parameters as dpmTurnedOn.
    */
   private static final String DPM_ENABLED_PROPERTY = "configurationEx.dpmConfigInfo.enabled";

   private MutationService _mutationService;
   private MoveHostMutationHelperProvider _moveHostMutationHelperProvider;

   public MoveHostToClusterService(final MutationService mutationService, final MoveHostMutationHelperProvider moveHostMutationHelperProvider) {
      this._mutationService = mutationService;
      this._moveHostMutationHelperProvider = moveHostMutationHelperProvider;
   }

   /**
    * Example: a host with nested pools and allowLoosingNestedRps false returns showWarningDialog
    * and the cluster name with no move; with the flag true the mutation result replaces opResult,
    * so the warning parameters are dropped.
    */
   public OperationResult moveHostToDrsDisabled(final ManagedObjectReference targetEntity, final ManagedObjectReference hostRef, MoveHostSpec spec)
            throws Exception {
      boolean hostHasNestedRps = _moveHostMutationHelperProvider.hostHasNestedRps(hostRef);
      OperationResult opResult = new OperationResult();

      ManagedEntityMoveSpec specToSendToMove = new ManagedEntityMoveSpec();
      specToSendToMove.entities = new ManagedObjectReference[] { hostRef };
      Map<HelperConstants, Object> parameters = new HashMap<HelperConstants, Object>();

      if (hostHasNestedRps) {

         // Needs show notification to user unless losing the nested RPs is allowed
         parameters.put(HelperConstants.showWarningDialog, true);
         parameters.put(HelperConstants.clusterName, _moveHostMutationHelperProvider.getEntityName(targetEntity));

         opResult.parameter = parameters;

         if (spec.allowLoosingNestedRps) {
            opResult = _mutationService.apply(targetEntity, specToSendToMove);
         }
      } else {
         opResult = _mutationService.apply(targetEntity, specToSendToMove);
      }

      return opResult;
   }

   public OperationResult moveHostToDrsEnabled(final ManagedObjectReference targetEntity, final ManagedObjectReference hostRef, final MoveHostSpec spec)
            throws Exception {
      OperationResult opResult = new OperationResult();
      ManagedEntityMoveSpec specToSendToMove = new ManagedEntityMoveSpec();
      specToSendToMove.entities = new ManagedObjectReference[1];
      specToSendToMove.entities[0] = hostRef;

      Map<HelperConstants, Object> parameters = new HashMap<HelperConstants, Object>();

      // Assembling needed information for notification purposes
      parameters.put(HelperConstants.showMovementDialog, true);
      // All four parameters are gathered before the branch, so the DPM and name lookups run even
      // when the move goes ahead directly.
      parameters.put(HelperConstants.dpmTurnedOn, _moveHostMutationHelperProvider.isClusterServiceEnabled(DPM_ENABLED_PROPERTY, targetEntity));
      parameters.put(HelperConstants.hostName, _moveHostMutationHelperProvider.getEntityName(hostRef));
      parameters.put(HelperConstants.hostRef, hostRef);

      // Notify the user if there is no move RP
      MoveVmsAndRpsConfigSpec moveVmSpec = spec.moveVmsAndRpsConfigSpec;
      // moveEnabled false returns only the parameter map without moving; moveEnabled true with
      // neither moveToRoot nor moveToCustomRp returns an empty result, also without moving.
      if (moveVmSpec.moveEnabled) {

         if (moveVmSpec.moveToRoot) {
            opResult = _mutationService.apply(targetEntity, specToSendToMove);

         } else if (moveVmSpec.moveToCustomRp) {

            // The custom-pool spec attaches a ResourcePoolSpec as the move's single attribute,
            // naming a new pool under the cluster's root pool.
            specToSendToMove = _moveHostMutationHelperProvider.createMoveCustomRpSpec(targetEntity, specToSendToMove, moveVmSpec);

            opResult = _mutationService.apply(targetEntity, specToSendToMove);

            // A failed custom-pool move is reported as unsuccessfulMovementOperation with the full
            // parameter map, and the error is cleared so the result carries the flag instead of
            // the fault.
            if (opResult.error != null) {
               parameters.put(HelperConstants.unsuccessfulMovementOperation, true);
               opResult.parameter = parameters;
               opResult.error = null;
            }
         }
      } else {

         opResult.parameter = parameters;
      }

      return opResult;
   }

}
