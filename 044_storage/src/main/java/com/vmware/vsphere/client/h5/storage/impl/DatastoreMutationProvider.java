package com.vmware.vsphere.client.h5.storage.impl;

import com.google.common.base.Strings;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.NasDatastoreInfo;
import com.vmware.vim.binding.vim.host.NasVolume;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.storage.data.datastore.NfsHostItem;
import com.vmware.vsphere.client.h5.storage.spec.MountNfsDatastoreSpec;
import com.vmware.vsphere.client.h5.storage.spec.MountVvolDatastoreSpec;
import com.vmware.vsphere.client.h5.storage.spec.UpdateVmfsUnmapBandwidthSpec;
import com.vmware.vsphere.client.h5.storage.spec.VmfsDatastoreDisableVmdkSupportSpec;
import com.vmware.vsphere.client.h5.storage.spec.VmfsDatastoreEnableVmdkSupportSpec;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;
import com.vmware.vsphere.client.storage.NfsDatastoreCreateSpec;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.util.StorageUtil;
import com.vmware.vsphere.client.storage.vvol.CreateVvolDatastoreSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each apply overload handles one spec type. Invalid input and operation failures are reported
 * through the returned OperationResult rather than thrown. The result's entity is the datastore
 * the operation targets.
 */
public class DatastoreMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(
      DatastoreMutationProvider.class);
   
   private static final String HOST_MOUNT_PROPERTY = "host";
   private static final String HOST_CONNECTION_STATE = "runtime.connectionState";
   private static final String HOST_STORAGE_SYSTEM_PROPERTY = "storageSystem";
   public static final String DATASTORE_INFO_PROPERTY = "info";
   public static final String DATASTORE_NAME_PROPERTY = "name";
   public static final String DATASTORE_SC_ID_PROPERTY = "info.vvolDS.scId";
   private static final String HOST_CONFIG_STORAGE = "Host.Config.Storage";

   private final MutationService _mutationService;
   private final QueryService _queryService;

   private final StorageDataService _storageDataService;

   public DatastoreMutationProvider(
         MutationService mutationService,
         QueryServiceFactory queryServiceFactory,
         StorageDataService storageDataService) {
      _mutationService = mutationService;
      // The query service is obtained once here and reused for every property lookup in this
      // provider.
      _queryService = queryServiceFactory.getQueryService();
      _storageDataService = storageDataService;
   }
   
   /**
    * Enables VMDK Support on VMFS Datastore.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         VmfsDatastoreEnableVmdkSupportSpec enableVmdkSpec) throws Exception {
      OperationResult dsResult = new OperationResult();
      dsResult.entity = datastoreRef;
      try {
         // Any failure lands in the catch below and becomes the result's error. That includes
         // finding no connected, privileged host, which surfaces as an Exception from the helper.
         DatastoreSystem datastoreSystem = retrieveDatastoreHostDatastoreSystem(datastoreRef);
         datastoreSystem.enableClusteredVmdkSupport(datastoreRef);
      } catch (Exception ex) {
         _logger.error("Failed to enable VMDK Support for VMFS datastore: " + ex.getMessage(), ex);
         dsResult.error = MixedUtil.getMethodFault(ex);
      }
      return dsResult;
   }

   /**
    * Disables VMDK Support on VMFS Datastore.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         VmfsDatastoreDisableVmdkSupportSpec disableVmdkSpec) throws Exception {
      OperationResult dsResult = new OperationResult();
      dsResult.entity = datastoreRef;
      try {
         // Uses the same host selection as enabling, so both run through a connected host where
         // the user holds Host.Config.Storage.
         DatastoreSystem datastoreSystem = retrieveDatastoreHostDatastoreSystem(datastoreRef);
         datastoreSystem.disableClusteredVmdkSupport(datastoreRef);
      } catch (Exception ex) {
         _logger.error("Failed to disable VMDK Support for VMFS datastore: " + ex.getMessage(), ex);
         dsResult.error = MixedUtil.getMethodFault(ex);
      }
      return dsResult;
   }

   /**
    * Gets the first connected host mounted on the datastore for which the user
    * has Host.Config.Storage privilege for.
    *
    * @param datastore
    * @return connected host mount or null if all hosts are disconnected
    * or user does not have privilege
    */
   private Datastore.HostMount getConnectedHostWithPrivilege(ManagedObjectReference datastore) {
      // One HostMount per host that has this datastore; the key is the host reference.
      Datastore.HostMount[] hostMounts = (Datastore.HostMount[]) QueryServiceUtil
         .queryProperty(_queryService, datastore, HOST_MOUNT_PROPERTY);

      // A datastore with no host mounts has no host to run the operation through.
      if (hostMounts == null) {
         return null;
      }

      List<ManagedObjectReference> mountedAndAccessibleHosts = new ArrayList<>();

      for (Datastore.HostMount hostMount : hostMounts) {
         // Boolean.TRUE.equals treats a null mounted or accessible flag as false, so such hosts
         // are skipped.
         if (Boolean.TRUE.equals(hostMount.mountInfo.mounted)
            && Boolean.TRUE.equals(hostMount.mountInfo.accessible)) {
            mountedAndAccessibleHosts.add(hostMount.key);
         }
      }

      if (mountedAndAccessibleHosts.isEmpty()) {
         return null;
      }

      // A single batched query fetches connection state and granted privileges, only for the hosts
      // that passed the mount check.
      Map<ManagedObjectReference, Map<String, Object>> hostData = QueryServiceUtil
         .queryPropertiesForMultipleObjects(_queryService, mountedAndAccessibleHosts,
            new String[] { HOST_CONNECTION_STATE, "grantedPrivileges" });

      // Iterating the original mount array keeps the datastore's host order, so the first
      // qualifying host wins. Hosts filtered out above have no entry in hostData and are skipped
      // by the null check.
      for (Datastore.HostMount hostMount : hostMounts) {
         Map<String, Object> hostProperties = hostData.get(hostMount.key);
         if (hostProperties != null &&
               HostSystem.ConnectionState.connected ==
                  hostProperties.get(HOST_CONNECTION_STATE) &&
               AuthorizationUtil.isPrivilegeGranted(
                  new String[] { HOST_CONFIG_STORAGE },
                  (String[])hostProperties.get("grantedPrivileges"))) {
            return hostMount;
         }
      }

      return null;
   }

   /**
    * Mount NFS datastore to hosts
    */
   public OperationResult apply(ManagedObjectReference datastoreMoref,
         MountNfsDatastoreSpec mountNfsDatastoreSpec) {

      // Validation runs before any query, so a null datastore, a null spec, or null or empty hosts
      // never reach the property lookup.
      OperationResult opResult = validateMountDatastoreOperationSpecs(
            datastoreMoref, mountNfsDatastoreSpec);

      // Always set affected datastore in the result (for error reporting)
      opResult.entity = datastoreMoref;

      // If there is an error with some of the arguments, report the error
      if (opResult.error != null) {
         return opResult;
      }

      // Queries a single datastore through the multi-object call and picks its entry; a missing
      // entry yields null and is handled below.
      Map<String, Object> dsPropertyResult = (Map<String, Object>) QueryServiceUtil
            .queryPropertiesForMultipleObjects(_queryService,
                  Arrays.asList(new ManagedObjectReference[] { datastoreMoref }),
                  new String[] { DATASTORE_INFO_PROPERTY, HOST_MOUNT_PROPERTY })
            .get(datastoreMoref);

      // handle error
      if (dsPropertyResult == null || dsPropertyResult.get(DATASTORE_INFO_PROPERTY) == null) {
         _logger.error(String.format("Can not retrieve datastore info for datastore %s",
               datastoreMoref));
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      // The datastore is not an NFS datastore
      if (!(dsPropertyResult.get(DATASTORE_INFO_PROPERTY) instanceof NasDatastoreInfo)) {
         _logger.error(String.format("Can not mount datastore %s as NFS. The datastore is not NFS.",
               datastoreMoref));
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      // NAS datastore info. This info object will be use to retrieve the following
      // information : NAS server, NAS id, remote path
      NasDatastoreInfo datastoreInfo = (NasDatastoreInfo) dsPropertyResult
            .get(DATASTORE_INFO_PROPERTY);

      NasVolume nasVolume = datastoreInfo.nas;

      OperationEffect opEffect = OperationEffect.newDelayedEffect();
      // One slot per host plus a final slot for the datastore. With 3 hosts, indices 0 to 2 hold
      // the host refs and index 3 holds the datastore.
      opEffect.affectedEntites = new Object[mountNfsDatastoreSpec.hostsToMount.length + 1];

      opResult.effect = opEffect;

      // Copy the access mode for the first host since the mounted datastore on
      // the selected hosts must the same access mode as the access mode for any
      // of the already mounted hosts
      Datastore.HostMount[] hostMounts = (Datastore.HostMount[]) dsPropertyResult
            .get(HOST_MOUNT_PROPERTY);
      // Falls back to readWrite only when no host has the datastore mounted yet. Otherwise the
      // first existing mount's mode is reused so all hosts agree.
      String accessMode = MountInfo.AccessMode.readWrite.name();
      if (hostMounts != null && hostMounts.length > 0) {
         accessMode = hostMounts[0].mountInfo.accessMode;
      }

      // Build datastore create specs from the selected hosts and Mount the NFS
      // datastore
      NfsDatastoreCreateSpec[] datastoreCreateSpecs = new NfsDatastoreCreateSpec[mountNfsDatastoreSpec.hostsToMount.length];
      for (int i = 0; i < mountNfsDatastoreSpec.hostsToMount.length; i++) {
         opEffect.affectedEntites[i] = mountNfsDatastoreSpec.hostsToMount[i].hostRef;
         datastoreCreateSpecs[i] = buildNfsDatastoreCreateSpec(
               mountNfsDatastoreSpec.hostsToMount[i], datastoreInfo, nasVolume, accessMode);
      }

      // All hosts are submitted in one call and the effect is delayed. An exception from this call
      // is not caught here and leaves the method.
      _mutationService.addMulti(datastoreCreateSpecs);

      // The datastore might affected because it can be mounted to other hosts
      // from other clusters
      opEffect.affectedEntites[mountNfsDatastoreSpec.hostsToMount.length] = datastoreMoref;

      return opResult;
   }

   /**
    * Mount VVols datastore to hosts
    */
   public OperationResult apply(ManagedObjectReference datastoreMoref,
         MountVvolDatastoreSpec mountVvolDatastoreSpec) {

      OperationResult opResult = validateMountDatastoreOperationSpecs(
            datastoreMoref, mountVvolDatastoreSpec);

      // Always set affected datastore in the result (for error reporting)
      opResult.entity = datastoreMoref;

      // If there is an error with some of the arguments, report the error
      if (opResult.error != null) {
         return opResult;
      }

      // Both the storage container id and the name are required to recreate the VVol datastore on
      // another host.
      Map<String, Object> dsPropertyResult = QueryServiceUtil.queryProperties(_queryService,
            datastoreMoref, new String[] { DATASTORE_SC_ID_PROPERTY, DATASTORE_NAME_PROPERTY });

      // handle error
      if (dsPropertyResult == null || dsPropertyResult.get(DATASTORE_SC_ID_PROPERTY) == null) {
         _logger.error(String.format("Can not retrieve datastore scId for datastore %s",
               datastoreMoref));
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      // handle error
      if (dsPropertyResult.get(DATASTORE_NAME_PROPERTY) == null) {
         _logger.error(
               String.format("Can not retrieve datastore name for datastote %s", datastoreMoref));
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      String datastoreName = (String) dsPropertyResult.get(DATASTORE_NAME_PROPERTY);

      // Datastore unique identifier
      String datastoreScId = (String) dsPropertyResult.get(DATASTORE_SC_ID_PROPERTY);

      OperationEffect opEffect = OperationEffect.newDelayedEffect();
      // Same layout as the NFS case: host refs first, then the datastore in the last slot.
      opEffect.affectedEntites = new Object[mountVvolDatastoreSpec.hostsToMount.length + 1];

      opResult.effect = opEffect;

      // Build datastore create specs from the selected hosts and Mount the VVols
      // datastore
      CreateVvolDatastoreSpec[] datastoreCreateSpecs = new CreateVvolDatastoreSpec[mountVvolDatastoreSpec.hostsToMount.length];
      for (int i = 0; i < mountVvolDatastoreSpec.hostsToMount.length; i++) {
         // VVol specs carry host references directly, unlike NFS host items.
         opEffect.affectedEntites[i] = mountVvolDatastoreSpec.hostsToMount[i];
         datastoreCreateSpecs[i] = buildVVolDatastoreCreateSpec(mountVvolDatastoreSpec.hostsToMount[i],
               datastoreName, datastoreScId);
      }

      _mutationService.addMulti(datastoreCreateSpecs);

      // The datastore might affected because it can be mounted to other hosts
      // from other clusters
      opEffect.affectedEntites[mountVvolDatastoreSpec.hostsToMount.length] = datastoreMoref;

      return opResult;
   }
  
   /**
    * Updates the vmfs unmap bandwidth for a specific vmfs datastore.
    *
    * @param hostMoref reference to the host to be used by the host storage system to execute
    * the update.
    * @param updateVmfsUnmapBandwidthSpec {@code UpdateVmfsUnmapBandwidthSpec} object containing:
    * the reference to the vmfs datastore for which the unmap bandwidth will be updated,
    * the vmfs datastore uuid and a {@code VmfsUnmapBandwidthSpec} object holding the new unmap
    * priority setting and, if the new unmap priority is set to {@code Fixed} - the new fixed
    * unmap bandwidth.
    * @return {@code OperationResult} object containing a reference to the vmfs datastore.
    */
   public OperationResult apply(ManagedObjectReference hostMoref,
         UpdateVmfsUnmapBandwidthSpec updateVmfsUnmapBandwidthSpec) {

      // The spec's datastore, vmfsUuid and unmapBandwidthSpec are checked before any remote call.
      OperationResult opResult = validateUpdateVmfsUnmapBandwidthSpec(
            updateVmfsUnmapBandwidthSpec);

      // Always set affected datastore in the result (for error reporting)
      opResult.entity = updateVmfsUnmapBandwidthSpec.datastore;

      // If there is an error with some of the arguments, report the error
      if (opResult.error != null) {
         return opResult;
      }

      OperationEffect opEffect = OperationEffect.newDelayedEffect();
      opEffect.affectedEntites = new Object[] { updateVmfsUnmapBandwidthSpec.datastore };
      opResult.effect = opEffect;

      try {
         // The update goes through the storage system of the host passed in, not a host looked up
         // from the datastore.
         ManagedObjectReference hostStorageSystemMor = (ManagedObjectReference) QueryServiceUtil.queryProperty(_queryService, hostMoref, HOST_STORAGE_SYSTEM_PROPERTY);
         StorageSystem storageSystem = (StorageSystem) ManagedObjectUtil.getManagedObject(hostStorageSystemMor);
         // A failure in the lookup or the update is logged and turned into a method fault on the
         // result, and the delayed effect stays set.
         storageSystem.updateVmfsUnmapBandwidth(updateVmfsUnmapBandwidthSpec.vmfsUuid, updateVmfsUnmapBandwidthSpec.unmapBandwidthSpec);
      } catch(Exception ex) {
         _logger.error("Failed to update vmfs bandwidth spec.", ex);
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      
      return opResult;
   }

   /**
    * Builds vvol datastore create spec
    */
   private static CreateVvolDatastoreSpec buildVVolDatastoreCreateSpec(ManagedObjectReference hostRef,
         String datastoreName, String datastoreScId) {

      DatastoreSystem.VvolDatastoreSpec vvolDsSpec = new DatastoreSystem.VvolDatastoreSpec();
      vvolDsSpec.scId = datastoreScId;
      vvolDsSpec.name = datastoreName;

      CreateVvolDatastoreSpec datastoreCreateSpecs = new CreateVvolDatastoreSpec();
      datastoreCreateSpecs.host = hostRef;
      datastoreCreateSpecs.vvolDatastoreSpec = vvolDsSpec;

      return datastoreCreateSpecs;
   }

   /**
    * Builds nfs datastore create spec
    */
   private static NfsDatastoreCreateSpec buildNfsDatastoreCreateSpec(NfsHostItem host,
         NasDatastoreInfo datastoreInfo, NasVolume nasVolume, String accessMode) {

      NfsDatastoreCreateSpec datastoreCreateSpecs = new NfsDatastoreCreateSpec();
      datastoreCreateSpecs.host = host.hostRef;

      datastoreCreateSpecs.nfsDatastoreCreateSpec = new NasVolume.Specification();
      // The local path is the existing datastore name, so each new mount shows up under the same
      // name as the others.
      datastoreCreateSpecs.nfsDatastoreCreateSpec.localPath = datastoreInfo.name;
      datastoreCreateSpecs.nfsDatastoreCreateSpec.remoteHost = nasVolume.remoteHost;
      // Server, path, type and security type are copied from the existing volume, so every host
      // points at the same export.
      datastoreCreateSpecs.nfsDatastoreCreateSpec.remoteHostNames = nasVolume.remoteHostNames;
      datastoreCreateSpecs.nfsDatastoreCreateSpec.remotePath = nasVolume.remotePath;
      datastoreCreateSpecs.nfsDatastoreCreateSpec.accessMode = accessMode;
      datastoreCreateSpecs.nfsDatastoreCreateSpec.type = nasVolume.type;
      datastoreCreateSpecs.nfsDatastoreCreateSpec.securityType = nasVolume.securityType;

      // The bound flag is copied as given, including null. A vmknic name is set only when the flag
      // is true and the name is non-empty.
      datastoreCreateSpecs.nfsDatastoreCreateSpec.vmknicBound = host.vmknicActive;
      // We should not set the vmknic name if the vmknic flag is not set
      if (Boolean.TRUE.equals(host.vmknicActive) && !Strings.isNullOrEmpty(host.vmknicName)) {
         datastoreCreateSpecs.nfsDatastoreCreateSpec.vmknicToBind = host.vmknicName;
      }

      return datastoreCreateSpecs;
   }
   
   /**
    * Checks run in order and stop at the first missing field. A result with no error means the
    * spec passed.
    */
   private static OperationResult validateUpdateVmfsUnmapBandwidthSpec(
         UpdateVmfsUnmapBandwidthSpec updateVmfsUnmapBandwidthSpec) {
      OperationResult opResult = new OperationResult();

      if (updateVmfsUnmapBandwidthSpec.datastore == null) {
         _logger.error("Invalid UpdateVmfsUnmapBandwidthSpec - datastore is null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      if (updateVmfsUnmapBandwidthSpec.vmfsUuid == null) {
         _logger.error("Invalid UpdateVmfsUnmapBandwidthSpec - vmfsUuid is null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      if (updateVmfsUnmapBandwidthSpec.unmapBandwidthSpec == null) {
         _logger.error("Invalid UpdateVmfsUnmapBandwidthSpec - unmapBandwidthSpec is null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      return opResult;
   }

   /**
    * Validates Mount Datastore operation specs based on the datastore type (NFS,
    * VVols)
    */
   private static OperationResult validateMountDatastoreOperationSpecs(
         ManagedObjectReference datastoreRef, Object spec) {

      // Order matters: an unsupported spec type is rejected first, then a null datastoreRef, a
      // null spec, and a null or empty host list. A null spec falls through the type checks and is
      // caught only after the datastoreRef check.
      OperationResult opResult = new OperationResult();

      ManagedObjectReference[] hostsToMount = null;

      if (spec instanceof MountVvolDatastoreSpec) {
         MountVvolDatastoreSpec vvolSpec = (MountVvolDatastoreSpec) spec;
         hostsToMount = vvolSpec.hostsToMount;

      } else if (spec instanceof MountNfsDatastoreSpec) {
         MountNfsDatastoreSpec nfsSpec = (MountNfsDatastoreSpec) spec;
         // NFS host items are flattened to their host refs so both spec types share the null and
         // empty checks below. Only the array is checked, not its entries.
         if (nfsSpec.hostsToMount != null) {
            List<ManagedObjectReference> hostsMors = new ArrayList<ManagedObjectReference>();
            for (NfsHostItem host : nfsSpec.hostsToMount) {
               hostsMors.add(host.hostRef);
            }

            hostsToMount = hostsMors.toArray(new ManagedObjectReference[hostsMors.size()]);
         }

      } else if (spec != null) {
         _logger.error("DatastoreSpec can not be instance of " + spec.getClass().getSimpleName());
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      if (datastoreRef == null) {
         _logger.error("datastoreRef can not be null when mounting datastore.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      if (spec == null) {
         _logger.error("DatastoreSpec can not be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      if (hostsToMount == null) {
         _logger.error("hostsToMount can not be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      if (hostsToMount.length == 0) {
         _logger.error("hostsToMount can not be empty.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return opResult;
      }

      return opResult;
   }

   /**
    * Retrieves the DatastoreSystem for a host with valid connection state and Host.Config.Storage privilege.
    *
    * @throws Exception if no such host is found
    */
   private DatastoreSystem retrieveDatastoreHostDatastoreSystem(ManagedObjectReference datastoreRef) throws Exception {
      // Get the hostMount out of the datastore
      Datastore.HostMount mount = getConnectedHostWithPrivilege(datastoreRef);
      // The localized message becomes the fault text once the caller converts the exception.
      if (mount == null) {
         throw new Exception(StorageStringUtil.getString("error.invalidHostMountForUser"));
      }
      ManagedObjectReference hostRef = mount.getKey();
      // The returned DatastoreSystem belongs to the chosen host, so the clustered VMDK calls run
      // there.
      return _storageDataService.getHostDatastoreSystem(hostRef);
   }
}
