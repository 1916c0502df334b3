/*
 * Moves each selected host either to a datacenter or folder or into a cluster, one host at a time,
 * and returns an OperationResult whose result is an array of per-host OperationResults. Both
 * public methods fetch HostMoveToCommonData for all hosts in one query, then pair each row with
 * its reference by index. Exceptions inside each host's try block are stored in that host's
 * result, so one failing host does not stop the rest. Cluster moves read DRS on the target and
 * hand off to MoveHostToClusterService.
 */
package com.vmware.vsphere.client.h5.host.moveHost.services;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.moveHost.MoveHostSpec;
import com.vmware.vsphere.client.h5.host.moveHost.model.HostMoveToCommonData;
import com.vmware.vsphere.client.h5.host.moveHost.services.MoveHostMutationHelperProvider.HelperConstants;
import com.vmware.vsphere.client.mixed.ManagedEntityMoveSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Moving Hosts to a Cluster, Datacenter or Folder according to the user's configuration.
 * 
 */
public class MoveHostService {
   /**
    * Property path on the target cluster, read as a boolean to choose between the DRS-enabled and
    * DRS-disabled move paths.
    */
   private static final String DRS_ENABLED_PROPERTY = "configurationEx.drsConfig.enabled";

   private MoveHostToClusterService _moveHostIntoClusterService;
   private MutationService _mutationService;
   private MoveHostMutationHelperProvider _moveHostMutationHelperProvider;
   private QueryBindingService _queryBindingService;
   /**
    * Simple class name "ClusterComputeResource", compared against a parent's reference type to
    * tell whether a host currently sits in a cluster.
    */
   private final String clusterType = ClusterComputeResource.class.getSimpleName();

   public MoveHostService(
         final MoveHostToClusterService moveHostIntoClusterService,
         final MutationService mutationService,
         final MoveHostMutationHelperProvider moveHostMutationHelperProvider,
         final QueryBindingService queryBindingService) {

      this._moveHostIntoClusterService = moveHostIntoClusterService;
      this._mutationService = mutationService;
      this._moveHostMutationHelperProvider = moveHostMutationHelperProvider;
      this._queryBindingService = queryBindingService;
   }

   public OperationResult moveHostsToDatacenterOrFolder(final ManagedObjectReference target, final MoveHostSpec spec) {
      ManagedObjectReference[] hostsToMoveRefs = spec.entities;
      // Details and references are paired by index, so this relies on fetch returning one item per
      // reference in the same order.
      HostMoveToCommonData[] hostsToMoveDetails = _queryBindingService.prepare(HostMoveToCommonData.class)
            .fetch(Arrays.asList(hostsToMoveRefs))
            .toArray(new HostMoveToCommonData[] {});

      // Sized by the reference count; a slot stays null if fewer detail rows come back than
      // references were passed.
      OperationResult[] opResultsForAllHosts = new OperationResult[hostsToMoveRefs.length];

      for (int i = 0; i < hostsToMoveDetails.length; i++) {

         HostMoveToCommonData currentHostCommonData = hostsToMoveDetails[i];
         ManagedObjectReference currentHostReference = hostsToMoveRefs[i];

         opResultsForAllHosts[i] = moveSingleHostToDatacenterOrFolder(target, currentHostCommonData, currentHostReference);
      }

      OperationResult operationResult = new OperationResult();
      // The outer result carries only the per-host array; each element holds its own parameter map
      // or error.
      operationResult.result = opResultsForAllHosts;

      return operationResult;
   }

   public OperationResult moveHostsToCluster(final ManagedObjectReference targetEntity, final MoveHostSpec spec) {
      ManagedObjectReference[] hostsToMoveRefs = spec.entities;

      HostMoveToCommonData[] hostsToMoveDetails = _queryBindingService.prepare(HostMoveToCommonData.class)
            .fetch(Arrays.asList(hostsToMoveRefs))
            .toArray(new HostMoveToCommonData[] {});

      OperationResult opResult = new OperationResult();
      OperationResult[] operationResultForAllHosts = new OperationResult[hostsToMoveRefs.length];

      for (int i = 0; i < hostsToMoveDetails.length; i++) {

         HostMoveToCommonData currentCommonData = hostsToMoveDetails[i];
         ManagedObjectReference currentHostRef = hostsToMoveRefs[i];

         operationResultForAllHosts[i] = moveSingleHostToCluster(targetEntity, currentCommonData, currentHostRef, spec);

      }

      opResult.result = operationResultForAllHosts;
      return opResult;
   }

   /**
    * A host under a cluster is moved itself, and only when in maintenance mode or disconnected;
    * for any other parent, the parent reference is what gets moved to the target.
    */
   private OperationResult moveSingleHostToDatacenterOrFolder(
         final ManagedObjectReference target,
         final HostMoveToCommonData singleHostCommonData,
         final ManagedObjectReference singleHostRef) {

      ManagedObjectReference parent = singleHostCommonData.parent;
      String hostParentType = parent.getType();
      ManagedEntityMoveSpec specToSend = new ManagedEntityMoveSpec();
      Map<HelperConstants, Object> parameters = new HashMap<HelperConstants, Object>();
      specToSend.entities = new ManagedObjectReference[1];
      OperationResult opResult = new OperationResult();

      try {

         if (hostParentType.equals(clusterType)) {

            // A blocked host gets displayMaintenanceModeError in its parameter map; the reference
            // is still set below, but the null check after it skips the mutation.
            if (singleHostCommonData.isMoveAllowed() == false) {
               parameters.put(HelperConstants.displayMaintenanceModeError, true);
               opResult.parameter = parameters;
            }

            specToSend.entities[0] = singleHostRef;

         } else {
            specToSend.entities[0] = parent;
         }

         // The mutation runs only when no block was recorded, and its result replaces opResult
         // entirely.
         if (opResult.parameter == null) {
            opResult = _mutationService.apply(target, specToSend);
         }

      } catch (Exception e) {
         // Faults are converted with MixedUtil.getMethodFault and kept on this host's result
         // instead of propagating.
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;

   }

   private OperationResult moveSingleHostToCluster(
         final ManagedObjectReference targetEntity,
         final HostMoveToCommonData hostMoveToCommonData,
         final ManagedObjectReference hostRef,
         final MoveHostSpec spec) {

      // The DRS lookup runs before the try block, so a failure here leaves the method and ends the
      // whole batch rather than landing in opResult.error.
      boolean isDrsEnabled = _moveHostMutationHelperProvider.isClusterServiceEnabled(DRS_ENABLED_PROPERTY, targetEntity);
      OperationResult opResult = new OperationResult();

      try {

         // Checking if host is in maintenance mode
         Map<HelperConstants, Object> parameters = new HashMap<HelperConstants, Object>();
         ManagedObjectReference hostParent = hostMoveToCommonData.parent;
         // Unlike the datacenter path, a blocked host returns at once; hosts whose parent is not a
         // cluster skip the check entirely.
         if (hostParent.getType().equals(clusterType)) {
            if (hostMoveToCommonData.isMoveAllowed() == false) {
               parameters.put(HelperConstants.displayMaintenanceModeError, true);
               opResult.parameter = parameters;
               return opResult;
            }
         }

         // DRS enabled selects moveHostToDrsEnabled, which may return parameters instead of
         // moving; DRS disabled selects moveHostToDrsDisabled, which first checks the host for
         // nested pools.
         opResult = isDrsEnabled ? _moveHostIntoClusterService.moveHostToDrsEnabled(targetEntity, hostRef, spec) : _moveHostIntoClusterService.moveHostToDrsDisabled(targetEntity,
                  hostRef, spec);

      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }
}
