/*
 * Turns a network migration request into a reconfiguration of virtual machine adapters and runs it
 * through the mutation service. A ready-made spec goes straight to the parser and the mutation
 * service. A drag-and-drop request first resolves its source and destination ids to references and
 * validates both networks. It then fetches the VM models, the hosts attached to the destination
 * and the two network models. The parser uses these to pick the adapters to move, and the result
 * is either a migration run against the source network's datacenter or a response carrying an
 * error or a request for user confirmation.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmData;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmNetworkDragAndDropData;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmNetworkDragAndDropResponse;
import com.vmware.vsphere.client.h5.network.vm.migrate.specs.MigrateVmNetworkingDragAndDropSpec;
import com.vmware.vsphere.client.h5.network.vm.migrate.specs.MigrateVmNetworkingSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("serial")
public class MigrateVmNetworkingMutationProvider implements MutationProvider {

   // Properties obtained from the queries.
   private final static String IS_UPLINK_PORTGROUP_PROPERTY = "isUplinkPortgroup";
   /**
    * Host property used to select hosts by network, compared with the destination reference in
    * getHostUuids.
    */
   private final static String HOST_NETWORK_PROPERTY = "network";

   /**
    * Reasons a drag-and-drop request is refused; getDragAndDropErrorResult maps each one to a
    * localized message.
    */
   private enum DragAndDropErrorType {
      SOURCE_INVALID,
      DESTINATION_INVALID,
      NO_VMS_AVAILABLE
   }

   private final MutationService _mutationService;
   /**
    * Binds query results to model classes such as MigrateVmData and
    * MigrateVmNetworkDragAndDropData.
    */
   private final QueryBindingService _queryBindingService;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * Runs plain property queries, used here for the host lookup and the uplink portgroup check.
    */
   private final QueryService _queryService;

   public MigrateVmNetworkingMutationProvider(MutationService mutationService,
         ObjectReferenceService objectReferenceService, QueryBindingService queryBindingService,
         QueryService queryService) {
      _mutationService = mutationService;
      _objectReferenceService = objectReferenceService;
      _queryBindingService = queryBindingService;
      _queryService = queryService;
   }

   /**
    * Runs a spec built elsewhere as it is: dcRef becomes the target of the composite command, and
    * there is no validation or confirmation step on this path.
    */
   public OperationResult apply(ManagedObjectReference dcRef, MigrateVmNetworkingSpec migrateVmSpec) {
      return applyMigrateVmNetworkingSpec(dcRef, migrateVmSpec);
   }

   /**
    * Validation checks the source first, then the destination, so a request where both networks
    * are bad reports only the source error. dummyRef is not read; the datacenter is taken from the
    * source network model instead.
    */
   public OperationResult apply(ManagedObjectReference dummyRef, MigrateVmNetworkingDragAndDropSpec migrateVmSpec) {
      ManagedObjectReference sourceNetworkRef = (ManagedObjectReference)
               _objectReferenceService.getReference(migrateVmSpec.sourceNetworkId);
      ManagedObjectReference destinationNetworkRef = (ManagedObjectReference)
               _objectReferenceService.getReference(migrateVmSpec.destinationNetworkId);

      // validate networks
      if (!isNetworkValid(sourceNetworkRef, false)) {
         return getDragAndDropErrorResult(DragAndDropErrorType.SOURCE_INVALID);
      }

      if (!isNetworkValid(destinationNetworkRef, true)) {
         return getDragAndDropErrorResult(DragAndDropErrorType.DESTINATION_INVALID);
      }

      Collection<MigrateVmData> vmDataModels = getVmDataModels(migrateVmSpec);
      // The parser keeps only VMs whose host reference string is in this set.
      Set<String> hostUids = getHostUuids(destinationNetworkRef);

      Collection<MigrateVmNetworkDragAndDropData> networkDataModels =
            getNetworkDataModels(sourceNetworkRef, destinationNetworkRef);

      ManagedObjectReference dcRef = null;
      MigrateVmNetworkingSpec operationSpec = new MigrateVmNetworkingSpec();
      // Each fetched model is routed by its provider reference. The destination model becomes the
      // target network, and the source model drives adapter selection and supplies the datacenter.
      // dcRef stays null if no model matches the source.
      for (MigrateVmNetworkDragAndDropData data : networkDataModels) {
         if (destinationNetworkRef.equals(data.provider)) {
            operationSpec.destinationNetwork =
                  MigrateVmNetworkingParser.createVmNetworkData(data);
         } else if (sourceNetworkRef.equals(data.provider)) {
            operationSpec.vmVnicsSpecs =
                  MigrateVmNetworkingParser.createMigrateVmVnicsSpecs(
                        vmDataModels.toArray(new MigrateVmData[vmDataModels.size()]), data, hostUids);
            dcRef = data.dc;
         }
      }

      if (operationSpec.vmVnicsSpecs.length == 0) {
         return getDragAndDropErrorResult(DragAndDropErrorType.NO_VMS_AVAILABLE);
      }

      // A VM is dropped when its host is not in hostUids or none of its adapters is on the source
      // network. For example, 3 requested VMs that yield 2 specs return a warning, and resending
      // the request with forceOperation migrates those 2.
      if (!migrateVmSpec.forceOperation &&
            operationSpec.vmVnicsSpecs.length != vmDataModels.size()) {
         return getDragAndDropWarningResult();
      }

      return applyMigrateVmNetworkingSpec(dcRef, operationSpec);
   }

   private Collection<MigrateVmData> getVmDataModels(MigrateVmNetworkingDragAndDropSpec migrateVmSpec) {
      List<Object> vmRefs = new ArrayList<Object>();

      for (String vmId : migrateVmSpec.vmIds) {
         vmRefs.add(_objectReferenceService.getReference(vmId));
      }

      return _queryBindingService.prepare(MigrateVmData.class).fetch(vmRefs);
   }

   /**
    * Returns the morefToString form of every host whose network property matches the destination,
    * so the set can be compared directly with the string form of each VM's host.
    */
   private Set<String> getHostUuids(ManagedObjectReference destinationNetworkRef) {
      ResultSet hostResult =
            _queryService
                  .select("@modelKey")
                  .from(HostSystem.class.getSimpleName())
                  .where(
                        new PropertyPredicate(HOST_NETWORK_PROPERTY,
                              PropertyPredicate.ComparisonOperator.EQUAL,
                              destinationNetworkRef)).fetch();

      Set<String> hostUids = new HashSet<String>();
      for (ResourceItem item : hostResult.getItems()) {
         ManagedObjectReference hostRef = (ManagedObjectReference) item.getKey();

         hostUids.add(ManagedObjectUtil.morefToString(hostRef));
      }

      return hostUids;
   }

   /**
    * Fetches the binding models for both networks in one call; the caller tells them apart by
    * provider reference, not by position.
    */
   private Collection<MigrateVmNetworkDragAndDropData> getNetworkDataModels(
         ManagedObjectReference sourceNetworkRef, ManagedObjectReference destinationNetworkRef) {
      List<ManagedObjectReference> networkRefs = new ArrayList<ManagedObjectReference>();
      networkRefs.add(sourceNetworkRef);
      networkRefs.add(destinationNetworkRef);

      return
            _queryBindingService
                  .prepare(MigrateVmNetworkDragAndDropData.class)
                  .fetch(networkRefs);
   }

   /**
    * Source and destination both need a supported type, but only the destination also rejects a
    * distributed portgroup that reports itself as an uplink portgroup.
    */
   private boolean isNetworkValid(ManagedObjectReference network, boolean isDestination) {
      if (!isNetworkTypeValid(network)) {
         return false;
      }

      if (isDestination && ManagedObjectUtil.isOfType(network, DistributedVirtualPortgroup.class)) {
         // In case of a portgroup validate its uplink property
         ResultSet portgroupResult =
               _queryService
                     .select(IS_UPLINK_PORTGROUP_PROPERTY)
                     .from(DistributedVirtualPortgroup.class.getSimpleName())
                     .where(
                           new PropertyPredicate("@modelKey",
                                 PropertyPredicate.ComparisonOperator.EQUAL,
                                 network)).fetch();

         // Any returned row with the uplink flag set fails validation; an empty result leaves the
         // portgroup valid.
         for (ResourceItem item : portgroupResult.getItems()) {
            boolean isUplinkPortgroup = (Boolean) item.get(IS_UPLINK_PORTGROUP_PROPERTY);

            if (isUplinkPortgroup) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Accepts standard networks, opaque networks and distributed portgroups, as judged by
    * ManagedObjectUtil.isOfType.
    */
   private boolean isNetworkTypeValid(ManagedObjectReference network) {
      return
            ManagedObjectUtil.isOfType(network, Network.class) ||
            ManagedObjectUtil.isOfType(network, OpaqueNetwork.class) ||
            ManagedObjectUtil.isOfType(network, DistributedVirtualPortgroup.class);
   }

   /**
    * Shared by both apply paths. The parser wraps the per-VM reconfigurations in a composite spec
    * anchored at dcRef, which is also the object the mutation is applied on.
    */
   private OperationResult applyMigrateVmNetworkingSpec(ManagedObjectReference dcRef,
         MigrateVmNetworkingSpec spec) {
      DummyCommandSpec commandSpec =
            MigrateVmNetworkingParser.createMigrateVmNetworkingCommandSpec(dcRef, spec);
      return _mutationService.apply(dcRef, commandSpec);
   }

   /**
    * Builds a refusal: warnUser is false and errorMessage holds the localized text for the error
    * type. Nothing is applied.
    */
   private OperationResult getDragAndDropErrorResult(DragAndDropErrorType errorType) {
      OperationResult opResult = new OperationResult();

      MigrateVmNetworkDragAndDropResponse response = new MigrateVmNetworkDragAndDropResponse();
      response.warnUser = false;

      switch (errorType) {
         case SOURCE_INVALID :
            response.errorMessage = NetworkStringUtil
                  .getString("migrateVmNetworking.operationNotAvailable.sourceObject");
            break;
         case DESTINATION_INVALID :
            response.errorMessage = NetworkStringUtil
                  .getString("migrateVmNetworking.operationNotAvailable.destinationObject");
            break;
         case NO_VMS_AVAILABLE :
            response.errorMessage = NetworkStringUtil
                  .getString("migrateVmNetworking.operationNotAvailable.noVmsAvailable");
            break;
      }

      opResult.result = response;

      return opResult;
   }

   /**
    * Asks the client to confirm a partial migration: warnUser is true with no message, and nothing
    * is applied.
    */
   private OperationResult getDragAndDropWarningResult() {
      OperationResult opResult = new OperationResult();

      MigrateVmNetworkDragAndDropResponse response = new MigrateVmNetworkDragAndDropResponse();
      response.warnUser = true;

      opResult.result = response;

      return opResult;
   }
}
