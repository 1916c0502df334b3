/*
 * Turns datastore requests from the client into vSphere calls: creating VMFS, NFS and VVol
 * datastores, force-mounting and resignaturing unresolved VMFS volumes, growing, mounting,
 * unmounting and upgrading VMFS volumes, changing I/O control and unmap priority, refreshing,
 * maintenance, moving datastores out of datastore clusters, and scheduling I/O control changes.
 * Most public entry points validate their spec, fetch the host's DatastoreSystem or StorageSystem
 * through StorageDataService, call the server, and report the outcome in an OperationResult; most
 * catch exceptions and convert them with MixedUtil.getMethodFault instead of throwing. Growing and
 * creating VMFS datastores share a layout step: updateOptionLayout trims the offered block ranges
 * to the requested size, the host recomputes the partition table, and extent partition numbers are
 * then re-matched by start block. Those steps change the caller's spec and option objects in
 * place.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.Datastore.Info;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.StorageResourceManager.IORMConfigSpec;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo.BlockRange;
import com.vmware.vim.binding.vim.host.ResignatureRescanResult;
import com.vmware.vim.binding.vim.host.ScsiDisk.Partition;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsResolutionResult;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsResolutionSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExpandSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExtendSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption.MultipleExtentInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption.SingleExtentInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.storage.DatastoreCreateSpec;
import com.vmware.vsphere.client.storage.DatastoreIncreaseSpec;
import com.vmware.vsphere.client.storage.DatastoreRefreshSpec;
import com.vmware.vsphere.client.storage.MoveOutFromDsClusterQueryObject;
import com.vmware.vsphere.client.storage.MoveOutFromDsClusterSpec;
import com.vmware.vsphere.client.storage.NfsDatastoreCreateSpec;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.VmfsDatastoreCreateSpec;
import com.vmware.vsphere.client.storage.VmfsDatastoreHostsMountSpec;
import com.vmware.vsphere.client.storage.VmfsDatastoreResignatureSpec;
import com.vmware.vsphere.client.storage.VmfsDatastoreUnmapPrioritySpec;
import com.vmware.vsphere.client.storage.VmfsDatastoreUnmountSpec;
import com.vmware.vsphere.client.storage.VmfsDatastoreUpgradeSpec;
import com.vmware.vsphere.client.storage.VmfsDatastoreUpgradeValidationSpec;
import com.vmware.vsphere.client.storage.VmfsForceMountSpec;
import com.vmware.vsphere.client.storage.maintenance.DatastoreMaintenanceSpec;
import com.vmware.vsphere.client.storage.maintenance.impl.DatastoreMaintenanceOpUtil;
import com.vmware.vsphere.client.storage.util.StorageUtil;
import com.vmware.vsphere.client.storage.vvol.CreateVvolDatastoreSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no state between calls apart from the four injected services, so each operation builds and
 * returns its own OperationResult or array of them.
 */
public class DatastoreMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory
         .getLog(DatastoreMutationProvider.class);

   /**
    * Property path whose value is read as an int array of VMFS major versions and passed to
    * StorageUtil.hostSupportsVmfs5 when checking whether an upgrade can proceed.
    */
   private static final String HOST_SUPPORTED_VMFS_VERSION_PROPERTY =
      "capability.supportedVmfsMajorVersion";
   private static final String HOST_NAME_PROPERTY = "name";
   private static final String DATASTORE_INFO_PROPERTY = "info";
   /**
    * The filter in brackets matches this path only when the datastore's info is a
    * VmfsDatastoreInfo, so the uuid is found only for VMFS datastores.
    */
   private static final String DATASTORE_VMFS_UUID_PROPERTY =
      "info[@type='VmfsDatastoreInfo'].vmfs.uuid";
   private static final String HOST_MOUNT_PROPERTY = "hostMount";
   private static final String DATASTORE_CONNECTED_HOST_PROPERTY =
         "connectedHost";

   /**
    * The four service fields are set only by the constructor; the methods that use them read them
    * without further null checks.
    */
   private DataService _dataService;
   private LegacyAuthorizationService _authorizationService;
   private TaskMonitor _taskMonitor;
   private StorageDataService _storageDataService;

   /**
    * Receives its collaborators from outside; the authorization service is used only for the
    * Host.Config.Storage privilege check when choosing a host mount.
    */
   public DatastoreMutationProvider(
         LegacyAuthorizationService authorizationService,
         DataService dataService, TaskMonitor taskMonitor,
         StorageDataService storageDataService) {
      _authorizationService = authorizationService;
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _storageDataService = storageDataService;
   }

   /**
    * Each add overload hands its spec to addInternal, which branches on the spec's runtime class,
    * so the overloads differ only in which spec type they accept.
    */
   public OperationResult add(VmfsDatastoreCreateSpec spec) {
      return addInternal(spec);
   }

   public OperationResult add(NfsDatastoreCreateSpec spec) {
      return addInternal(spec);
   }

   public OperationResult add(CreateVvolDatastoreSpec spec) {
      return addInternal(spec);
   }

   public OperationResult add(VmfsForceMountSpec spec) {
      return addInternal(spec);
   }

   public OperationResult add(VmfsDatastoreResignatureSpec spec) {
      return addInternal(spec);
   }

   /**
    * Starts the ConfigureDatastoreIORM call on the storage resource manager of the server that
    * owns the datastore and returns the task reference without waiting for it to finish.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         StorageResourceManager.IORMConfigSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = datastoreRef;
      // A null datastore is reported as an invalidDatastore fault with a null entity, before any
      // server lookup is made.
      if (datastoreRef == null) {
         _logger.error("Configure datastore IORM: datastore can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidDatastore");
         return opResult;
      }

      try {
         // The service content is resolved from the datastore reference, so the resource manager
         // belongs to the same server as the datastore.
         ServiceInstanceContent serviceContent =
               StorageUtil.getServiceInstanceContent(datastoreRef);
         StorageResourceManager storageResourceManager =
               (StorageResourceManager) ManagedObjectUtil
                     .getManagedObject(serviceContent.storageResourceManager);
         opResult.task =
               storageResourceManager.ConfigureDatastoreIORM(datastoreRef,
                     spec);
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to configure datastore I/O resource management.",
               e);
      }
      return opResult;
   }

   /**
    * Refreshes the datastore's storage information synchronously; on success the result carries
    * only the entity, with no task or result value.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         DatastoreRefreshSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = datastoreRef;
      if (datastoreRef == null) {
         _logger.error("Refresh datastore: datastore can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidDatastore");
         return opResult;
      }
      try {
         Datastore datastore =
               (Datastore) ManagedObjectUtil.getManagedObject(datastoreRef);
         datastore.refreshStorageInfo();
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to refresh datastore info.", e);
      }
      return opResult;
   }

   /**
    * Grows a VMFS datastore either by adding a new extent or by expanding an existing one,
    * choosing by the type of spec.increaseOption.spec; the result value is whatever the extend or
    * expand call returns.
    */
   public OperationResult apply(ManagedObjectReference datastore,
         DatastoreIncreaseSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = datastore;
      if (datastore == null) {
         _logger.error("increaseVmfsDatastore: datastore can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidDatastore");
         return opResult;
      }
      // Validation runs before any host lookup and writes its own fault into opResult, so a failed
      // check returns without touching the server.
      if (!validateDatastoreIncreaseSpec(spec, opResult)) {
         return opResult;
      }
      try {
         // Both systems are needed: the storage system recomputes the disk partition table and the
         // datastore system applies the change, so a missing one stops the operation with
         // failedToRetrieveHostInfo.
         DatastoreSystem datastoreSystem =
               _storageDataService.getHostDatastoreSystem(spec.host);
         if (datastoreSystem == null) {
            _logger
                  .error("increaseDatastore: Failed to retrieve datastoreSystem for host.");
            opResult.error =
                  StorageUtil.getFault("error.failedToRetrieveHostInfo");
            return opResult;
         }
         StorageSystem storageSystem =
               _storageDataService.getHostStorageSystem(spec.host);
         if (storageSystem == null) {
            _logger
                  .error("increaseDatastore: Failed to retrieve storageSystem for host.");
            opResult.error =
                  StorageUtil.getFault("error.failedToRetrieveHostInfo");
            return opResult;
         }
         // validateDatastoreIncreaseSpec already limited the spec to these two types, so exactly
         // one branch runs here.
         if (spec.increaseOption.spec instanceof VmfsDatastoreExtendSpec) {
            opResult.result =
                  addNewExtentToDatastore(datastoreSystem, storageSystem,
                        datastore, spec);
         } else if (spec.increaseOption.spec instanceof VmfsDatastoreExpandSpec) {
            opResult.result =
                  expandDatastoreExtent(datastoreSystem, storageSystem,
                        datastore, spec);
         }
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to increase datastore capacity.", e);
      }
      return opResult;
   }

   /**
    * Single-host form: wraps the host in a one-element array and returns the first result, which
    * exists both when a pre-check fails and when the one host is processed.
    */
   public OperationResult apply(ManagedObjectReference host,
         VmfsDatastoreUnmountSpec spec) {
      ManagedObjectReference[] hosts = { host };
      OperationResult[] opResults = applyOnMultiEntity(hosts, spec);
      return opResults[0];
   }

   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] hosts,
         VmfsDatastoreUnmountSpec spec) {
      // The one-element array only carries an error from the pre-checks; on the normal path it is
      // replaced by the per-host array from mountOrUnmountDatastoreFromHosts.
      OperationResult[] opResults = new OperationResult[1];

      if (spec == null) {
         String errorText =
               StorageUtil.getLocalizedString("error.vmfsDsUnmountSpecInvalid");
         _logger.error(errorText);
         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return opResults;
      }

      if (!validateUnmountAndMountSpecs(hosts, spec.datastoreToUnmount,
            opResults)) {
         return opResults;
      }

      // Fills opResults[0] with a fault and returns null when the datastore is not VMFS or its
      // info cannot be read, so null means the error is already recorded.
      String vmfsUuid =
            getVmfsUuidForDatastore(spec.datastoreToUnmount, opResults);
      if (vmfsUuid == null) {
         return opResults;
      }
      // Unmounting is done by VMFS uuid on each host's storage system, not by datastore reference,
      // which is why the uuid lookup must come first.
      return mountOrUnmountDatastoreFromHosts(hosts, vmfsUuid, false,
            spec.datastoreToUnmount);
   }

   /**
    * Single-host mount form; it mirrors the unmount wrapper and returns the one result for the
    * given host.
    */
   public OperationResult apply(ManagedObjectReference host,
         VmfsDatastoreHostsMountSpec spec) {
      ManagedObjectReference[] hosts = { host };
      OperationResult[] opResults = applyOnMultiEntity(hosts, spec);
      return opResults[0];
   }

   /**
    * Same flow as the unmount variant: check the spec, validate hosts and datastore, resolve the
    * VMFS uuid, then mount on each host.
    */
   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] hosts,
         VmfsDatastoreHostsMountSpec spec) {
      OperationResult[] opResults = new OperationResult[1];

      if (spec == null) {
         String errorText =
               StorageUtil
                     .getLocalizedString("error.vmfsDsMountSpecInvalid");
         _logger.error(errorText);
         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return opResults;
      }

      if (!validateUnmountAndMountSpecs(hosts, spec.datastoreToMount,
            opResults)) {
         return opResults;
      }
      String vmfsUuid = getVmfsUuidForDatastore(spec.datastoreToMount,
            opResults);

      if (vmfsUuid == null) {
         return opResults;
      }
      return mountOrUnmountDatastoreFromHosts(hosts, vmfsUuid, true,
            spec.datastoreToMount);
   }

   /**
    * The spec carries no data that is read; the datastore references alone decide which clusters
    * and folders are involved.
    */
   public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] datastoreRefs, MoveOutFromDsClusterSpec spec) {
      return moveDatastoresOutOfDsCluster(datastoreRefs);
   }

   /**
    * Sets the space reclamation priority of a VMFS volume through the given host's storage system;
    * unlike most entry points it lets exceptions from the server call propagate to the caller.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         VmfsDatastoreUnmapPrioritySpec spec) throws Exception {
      OperationResult result = new OperationResult();

      if (spec == null) {
         String errorText =
            StorageUtil
               .getLocalizedString("error.vmfsDsUnmapPrioritySpecInvalid");
         _logger.error(errorText);
         result = new OperationResult();
         result.error = new MethodFault(errorText);
         return result;
      }

      // When any of the four inputs is null the method returns an OperationResult with no error,
      // entity or result, and no server call is made.
      if (datastoreRef != null && spec.hostRef != null && spec.vmfsUuid != null
            && spec.unmapPriority != null) {
         StorageSystem storageSystem =
            _storageDataService.getHostStorageSystem(spec.hostRef);
         if (storageSystem == null) {
            _logger
               .error("editSpaceReclamationPriority: Failed to retrieve storageSystem for host.");
            result.error =
               StorageUtil.getFault("error.failedToRetrieveHostInfo");
            return result;
         }
         storageSystem.updateVmfsUnmapPriority(spec.vmfsUuid,
            spec.unmapPriority);
         // The entity and result are set only after the update call returns, so the result value
         // echoes the priority that was applied.
         result.entity = datastoreRef;
         result.result = spec.unmapPriority;
      }
      return result;
   }

   /**
    * Creates or updates one scheduled ConfigureDatastoreIORM task per datastore and returns one
    * result per datastore in input order, with the scheduled task reference as the entity.
    */
   public OperationResult[] applyOnMultiEntityDeferred(
         ManagedObjectReference[] dsRefs, IORMConfigSpec spec,
         ScheduledTaskSpec scheduleSpec) {
      OperationResult[] results = new OperationResult[dsRefs.length];
      OperationResult result = null;
      ManagedObjectReference schTaskRef = null;
      // scheduleSpec is shared by all iterations and its name is overwritten each time, so the
      // original name is kept first and every batch name is built from it rather than from the
      // previous iteration's name.
      String origTaskName = scheduleSpec.name;
      for (int i = 0; i < dsRefs.length; i++) {
         result = new OperationResult();
         try {
            // The name gets the index and batch size, e.g. for three datastores the calls pass
            // (name, 0, 3), (name, 1, 3) and (name, 2, 3); after the loop scheduleSpec.name keeps
            // the last formatted value.
            scheduleSpec.name =
                  SchedulingUtil.formatTaskNameForBatch(origTaskName, i,
                        dsRefs.length);

            // check if this is from edit or a create action
            if (scheduleSpec.scheduledTask != null) {
               schTaskRef =
                     editScheduleTaskForConfigureSIOC(dsRefs[i], spec,
                           scheduleSpec);
            } else {
               schTaskRef =
                     createScheduleTaskForConfigureSIOC(dsRefs[i], spec,
                           scheduleSpec);
            }
            // The entity is the scheduled task, not the datastore; a failure on one datastore is
            // recorded in its own result and the loop moves on to the next.
            result.entity = schTaskRef;
         } catch (Exception ex) {
            _logger.error(
                  "Could not update the scheduled task for Configure SIOC", ex);
            result.error = MixedUtil.getMethodFault(ex);
         }

         results[i] = result;
      }

      return results;
   }

   /**
    * Upgrades a VMFS datastore by asking the storage system of one connected host, on which the
    * user holds Host.Config.Storage, to upgrade the volume at that host's mount path.
    */
   public OperationResult apply(ManagedObjectReference dsRef,
         VmfsDatastoreUpgradeSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = dsRef;

      try {
         HostMount hostMount = null;
         // The inner try separates a failed mount lookup, reported with the exception's message,
         // from failures of the upgrade itself, which go through the outer catch and
         // getMethodFault.
         try {
            hostMount = getConnectedAndAuthorizedHostMountForDatastore(dsRef);
         } catch (Exception ex) {
            _logger
                  .error(
                        "DatastoreMutationProvider: Error when retrieving mountInfo for "
                              + "datastore: [" + dsRef + "]", ex);
            opResult.error = new MethodFault(ex.getMessage());
            return opResult;
         }
         // With no usable host mount the result is returned with the entity set and no error, and
         // no upgrade is attempted.
         if (hostMount == null) {
            _logger
                  .warn("DatastoreMutationProvider: Error when retrieving mountInfo for "
                        + "datastore: [" + dsRef + "]. Result is null.");
            return opResult;
         }
         StorageSystem storageSystem =
               _storageDataService.getHostStorageSystem(hostMount.key);

         // The mount path is specific to the chosen host, so it must come from the same HostMount
         // whose key selected the storage system.
         storageSystem.upgradeVmfs(hostMount.mountInfo.path);
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during "
               + "UpgradeVmfsDatastore:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * A null spec throws IllegalArgumentException rather than returning an error result; everything
    * else is delegated to DatastoreMaintenanceOpUtil.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         DatastoreMaintenanceSpec spec) {
      if (spec == null) {
         throw new IllegalArgumentException(
               StorageUtil.getLocalizedString("error.maintenanceSpecInvalid"));
      }
      return DatastoreMaintenanceOpUtil.applyMaintenanceOperation(datastoreRef,
            spec);
   }

   /**
    * For each datastore, the result holds one of three outcomes: a one-element String array with a
    * localized error, an array of name PropertyValues for hosts that do not support VMFS 5, or
    * null when every host found supports it.
    */
   public ValidationResult[] validateOnMultiEntity(Object[] entities,
         VmfsDatastoreUpgradeValidationSpec spec) {
      ValidationResult[] result = new ValidationResult[entities.length];
      for (int i = 0; i < entities.length; i++) {
         Object datastore = entities[i];
         ValidationResult dsResult = new ValidationResult();
         dsResult.entity = datastore;
         HostMount hostMount = null;
         try {
            // Each entity is cast to ManagedObjectReference; the lookup only checks that at least
            // one connected, authorized host mount exists before the host versions are queried.
            hostMount =
                  getConnectedAndAuthorizedHostMountForDatastore((ManagedObjectReference) datastore);
         } catch (Exception ex) {
            _logger
                  .error(
                        "DatastoreMutationProvider: Error when retrieving mountInfo for "
                              + "datastore: [" + datastore + "]", ex);
         }

         // Null covers both a failed lookup, logged above, and a datastore with no connected host
         // on which the user holds the storage privilege.
         if (hostMount == null) {
            _logger.warn("DatastoreMutationProvider: Datastore [" + datastore
                  + "]. does" + "not have a valid hostMount. User is either "
                  + "missing privileges or hosts are" + "disconnected.");
            String message =
                  StorageUtil.getLocalizedString("error.invalidHostMountForUser");
            dsResult.result = new String[] { message };
            result[i] = dsResult;
            continue;
         }
         PropertyValue[] hostProperties = null;

         try {
            // Returns a flat array with one PropertyValue per host per requested property, for all
            // hosts reached through the datastore's hostKey relation.
            hostProperties =
                  QueryUtil.getPropertiesForRelatedObjects(_dataService,
                        datastore, "hostKey", "HostSystem",
                        new String[] { HOST_SUPPORTED_VMFS_VERSION_PROPERTY,
                              HOST_NAME_PROPERTY });
         } catch (Exception ex) {
            _logger
                  .error(
                        "DatastoreMutationProvider: Error when retrieving "
                              + "supportedVmfsMajorVersion & name for host connected to datastore: ["
                              + datastore + "]", ex);
         }
         if (hostProperties != null) {
            // Groups the flat array into one pair per host, version at index 0 and name at index
            // 1; e.g. hosts A and B give four values and a map with two entries.
            HashMap<ManagedObjectReference, PropertyValue[]> hostPropertiesHashMap =
                  new HashMap<ManagedObjectReference, PropertyValue[]>();
            for (PropertyValue hostValue : hostProperties) {
               if (hostPropertiesHashMap.get(hostValue.resourceObject) == null) {
                  hostPropertiesHashMap.put(
                        (ManagedObjectReference) hostValue.resourceObject,
                        new PropertyValue[2]);
               }
               if (hostValue.propertyName
                     .equals(HOST_SUPPORTED_VMFS_VERSION_PROPERTY)) {
                  hostPropertiesHashMap.get(hostValue.resourceObject)[0] =
                        hostValue;
               } else if (hostValue.propertyName.equals(HOST_NAME_PROPERTY)) {
                  hostPropertiesHashMap.get(hostValue.resourceObject)[1] =
                        hostValue;
               }
            }
            ArrayList<Object> resultList = new ArrayList<Object>();
            for (ManagedObjectReference host : hostPropertiesHashMap.keySet()) {
               PropertyValue[] hostPropertiesArray =
                     hostPropertiesHashMap.get(host);
               // Only hosts whose supported versions fail the VMFS 5 check are listed, and the
               // list holds the name PropertyValue objects, not bare strings.
               if (!StorageUtil
                     .hostSupportsVmfs5((int[]) hostPropertiesArray[0].value)) {
                  resultList.add(hostPropertiesArray[1]);
               }
            }
            // A null result means no blocking host was found; a non-empty array lists the hosts
            // that stop the upgrade.
            if (resultList.size() != 0) {
               Object[] resultArray = new Object[resultList.size()];
               dsResult.result = resultList.toArray(resultArray);
            } else {
               dsResult.result = null;
            }
         } else {
            // When the host query failed or returned null, the datastore gets the
            // failedToRetrieveHostInfo message instead of a host list.
            String message =
                  StorageUtil.getLocalizedString("error.failedToRetrieveHostInfo");
            _logger
                  .error("DatastoreMutationProvider: Error when retrieving "
                        + "supportedVmfsMajorVersion & name for host connected to datastore: ["
                        + datastore + "]. Result is null.");
            dsResult.result = new String[] { message };
         }
         result[i] = dsResult;
      }
      return result;
   }

   /**
    * Loops through the datastore's host mounts and finds which are connected
    * and to which the user has privileges.
    * @param dsRef the datastore to find mounts for
    * @return any host mount that is connected and visible to the user (or null)
    */
   private HostMount getConnectedAndAuthorizedHostMountForDatastore(
         ManagedObjectReference dsRef) throws Exception {

      // Returns the first host mount, in the order of the datastore's hostMount array, whose host
      // is connected and on which the user holds Host.Config.Storage.
      HostMount[] hostMounts =
            (HostMount[]) QueryUtil.getProperty(_dataService, dsRef,
                  HOST_MOUNT_PROPERTY);

      for (HostMount hostMount : hostMounts) {

         // Null entries are skipped, and because && short-circuits the privilege service is asked
         // only about hosts that are already connected.
         if (hostMount != null
               && StorageUtil.isHostConnected(hostMount.key)
               && _authorizationService.checkPrivileges(new ManagedObjectReference[]
                           { hostMount.key }, new String[] { "Host.Config.Storage" })) {
            return hostMount;
         }
      }

      return null;
   }

   /**
    * Shared path for every add overload: validate, mark the host as the affected entity, run the
    * create step chosen by spec type, then optionally move the new datastore into the requested
    * folder.
    */
   private OperationResult addInternal(DatastoreCreateSpec spec) {
      OperationResult opResult = new OperationResult();
      if (!validateDatastoreCreateSpec(spec, opResult)) {
         return opResult;
      }
      // The entity is the host the datastore is created on, not the new datastore, which is
      // returned in opResult.result.
      opResult.entity = spec.host;

      // A delayed effect naming the host is attached before the server call, so it is present on
      // both success and failure.
      OperationEffect opEffect = OperationEffect.newDelayedEffect();
      opEffect.affectedEntites = new Object[] { spec.host };
      opResult.effect = opEffect;
      try {
         if (spec instanceof NfsDatastoreCreateSpec) {
            opResult.result =
                  _storageDataService.getHostDatastoreSystem(spec.host)
                        .createNasDatastore(
                              ((NfsDatastoreCreateSpec) spec).nfsDatastoreCreateSpec);
         } else if (spec instanceof VmfsDatastoreCreateSpec) {
            opResult.result = addVmfsDatastore(((VmfsDatastoreCreateSpec) spec));
         } else if (spec instanceof VmfsForceMountSpec) {
            // Force-mount resolves a single unresolved volume, so only element 0 of the result
            // array is read.
            UnresolvedVmfsResolutionSpec[] resolutionSpecs =
                  { ((VmfsForceMountSpec) spec).vmfsDatastoreForceMountSpec };
            UnresolvedVmfsResolutionResult resolutionResult =
                  _storageDataService.getHostStorageSystem(spec.host)
                        .resolveMultipleUnresolvedVmfsVolumes(resolutionSpecs)[0];
            // A per-volume fault comes back inside the result rather than as an exception;
            // throwing it sends it to the catch below so it ends up in opResult.error.
            if (resolutionResult.fault != null) {
               throw resolutionResult.fault;
            }
            // The resolution result gives only the VMFS uuid, so the datastore reference is looked
            // up among the host's datastores; it is null unless exactly one datastore matches.
            opResult.result =
                  getDatastoreByUuid(spec.host, resolutionResult.vmfs.uuid);
         } else if (spec instanceof VmfsDatastoreResignatureSpec) {
            // Resignature is a server task; the reference is stored before waiting so it stays in
            // the result even if the task fails.
            ManagedObjectReference taskRef =
                  _storageDataService
                        .getHostDatastoreSystem(spec.host)
                        .resignatureUnresolvedVmfsVolume(
                              ((VmfsDatastoreResignatureSpec) spec).vmfsDatastoreResignatureSpec);
            opResult.task = taskRef;
            // monitorTask blocks until the task ends; a task error is thrown so that the catch
            // below reports it.
            TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
            if (taskInfo.error != null) {
               throw taskInfo.error;
            }
            ResignatureRescanResult resignatureResult =
                  (ResignatureRescanResult) taskInfo.result;
            opResult.result = resignatureResult.result;
         } else if (spec instanceof CreateVvolDatastoreSpec) {
            DatastoreSystem datastoreSystem =
                  _storageDataService.getHostDatastoreSystem(spec.host);
            // VVol creation returns its result straight from the datastore system, with no layout
            // step.
            opResult.result =
                  datastoreSystem
                        .createVvolDatastore(((CreateVvolDatastoreSpec) spec).vvolDatastoreSpec);
         }

         // Move the datastore in the targeted folder
         if (opResult.result instanceof ManagedObjectReference
               && spec.storageFolder != null) {
            // A failed move lands in the same catch, so the result can hold both the created
            // datastore reference and an error; the move is skipped when the result is null, not a
            // reference, or no folder was given.
            moveDatastoreToStorageFolder(
                  (ManagedObjectReference) opResult.result, spec.storageFolder);
         }
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to create datastore.", e);
      }

      return opResult;
   }

   private ManagedObjectReference getDatastoreByUuid(ManagedObjectReference host, String uuid) throws Exception {
      // Combines with AND two constraints: datastores related to the host through its datastore
      // relation, and datastores whose VMFS uuid equals the given value.
      Constraint datastoresForHostConstraint = QueryUtil.createConstraintForRelationship(host, "datastore", "Datastore");
      Constraint propertyConstraint = QueryUtil.createPropertyConstraint("Datastore", "info[@type='VmfsDatastoreInfo'].vmfs.uuid" ,Comparator.EQUALS, uuid);
      Constraint compConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {datastoresForHostConstraint,propertyConstraint}, Conjoiner.AND);

      QuerySpec querySpec = new QuerySpec();
      // An empty resource spec asks for no properties, so the result items carry only the object
      // references used below.
      querySpec.resourceSpec = QueryUtil.createEmptyResourceSpec();
      querySpec.resourceSpec.constraint = compConstraint;
      ResultSet resultSet = QueryUtil.getData(_dataService, querySpec);

      // Zero matches and more than one match both return null; only a single match gives a
      // reference.
      if (resultSet.items.length == 1) {
         return (ManagedObjectReference) resultSet.items[0].resourceObject;
      }

      return null;
   }

   /**
    * validateDatastoreCreateSpec already checked that the folder reference has type Folder; the
    * task reference returned by moveInto is not kept.
    */
   private void moveDatastoreToStorageFolder(ManagedObjectReference datastoreRef, ManagedObjectReference folderRef) throws Exception {
      Folder folder =
            (Folder) ManagedObjectUtil
                  .getManagedObject(folderRef);

      folder.moveInto(new ManagedObjectReference[] {datastoreRef});
   }

   /**
    * Checks run in a fixed order and stop at the first failure, which sets opResult.error and
    * returns false; sizeToAdd must be strictly positive, so zero and negative sizes are both
    * rejected.
    */
   private static boolean validateDatastoreIncreaseSpec(
         DatastoreIncreaseSpec spec, OperationResult opResult) {
      if (spec == null) {
         _logger.error("DatastoreIncreaseSpec: spec can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec.host == null) {
         _logger.error("DatastoreIncreaseSpec.host cannot be null.");
         opResult.error = StorageUtil.getFault("error.invalidHost");
         return false;
      }

      if (spec.disk == null) {
         _logger.error("DatastoreIncreaseSpec.disk can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec.increaseOption == null) {
         _logger.error("DatastoreIncreaseSpec.increaseOption can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec.sizeToAdd <= 0) {
         _logger.error("DatastoreIncreaseSpec.sizeToAdd can't be 0.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      // Limiting the inner spec to the expand or extend type lets apply cast it without another
      // check.
      if (!(spec.increaseOption.spec instanceof VmfsDatastoreExpandSpec)
            && !(spec.increaseOption.spec instanceof VmfsDatastoreExtendSpec)) {
         _logger.error("DatastoreIncreaseSpec: invalid vmfsDatastoreSpec spec.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      return true;
   }

   /**
    * Checks the fields every create spec needs, then the payload of each concrete subtype; the
    * first failure sets opResult.error and returns false.
    */
   private static boolean validateDatastoreCreateSpec(DatastoreCreateSpec spec,
         OperationResult opResult) {
      if (spec == null) {
         _logger.error("DatastoreCreateSpec cannot be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec.host == null) {
         _logger.error("DatastoreCreateSpec.host cannot be null.");
         opResult.error = StorageUtil.getFault("error.invalidHost");
         return false;
      }

      // A folder reference is accepted only when its type string equals the simple name of Folder.
      if (spec.storageFolder != null
            && !spec.storageFolder.getType().equals(
                  Folder.class.getSimpleName())) {
         _logger.error("Invalid DatastoreCreateSpec.storageFolder");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec instanceof NfsDatastoreCreateSpec) {
         if (((NfsDatastoreCreateSpec) spec).nfsDatastoreCreateSpec == null) {
            _logger
                  .error("DatastoreCreateSpec.nfsDatastoreCreateSpec can't be null.");
            opResult.error = StorageUtil.getFault("error.invalidArgument");
            return false;
         }
      } else if (spec instanceof VmfsDatastoreCreateSpec) {
         VmfsDatastoreCreateSpec vmfsCreateSpec =
               (VmfsDatastoreCreateSpec) spec;
         // The VMFS branch returns the result of its own checks directly, so those are the last
         // checks for that type.
         return validateVmfsDatastoreCreateSpec(vmfsCreateSpec, opResult);
      } else if (spec instanceof VmfsForceMountSpec) {
         if (((VmfsForceMountSpec) spec).vmfsDatastoreForceMountSpec == null) {
            _logger
                  .error("DatastoreCreateSpec.vmfsDatastoreForceMountSpec can't be null.");
            opResult.error = StorageUtil.getFault("error.invalidArgument");
            return false;
         }
      } else if (spec instanceof VmfsDatastoreResignatureSpec) {
         if (((VmfsDatastoreResignatureSpec) spec).vmfsDatastoreResignatureSpec == null) {
            _logger
                  .error("DatastoreCreateSpec.vmfsDatastoreResignatureSpec can't be null.");
            opResult.error = StorageUtil.getFault("error.invalidArgument");
            return false;
         }
      } else if (spec instanceof CreateVvolDatastoreSpec) {
         if (((CreateVvolDatastoreSpec) spec).vvolDatastoreSpec == null) {
            _logger
                  .error("DatastoreCreateSpec.vvolDatastoreSpec can't be null.");
            opResult.error = StorageUtil.getFault("error.invalidArgument");
            return false;
         }
      } else {
         // Any spec subclass not named above is rejected, which keeps addInternal's type branches
         // in step with this list.
         _logger.error("Unsupported datastore creation type specified.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      return true;
   }

   /**
    * A VMFS create needs the server spec, disk, create option and a positive size, because the
    * layout step reads all of them.
    */
   private static boolean validateVmfsDatastoreCreateSpec(
         VmfsDatastoreCreateSpec spec, OperationResult opResult) {
      if (spec.vmfsDatastoreCreateSpec == null) {
         _logger
               .error("DatastoreCreateSpec.vmfsDatastoreCreateSpec can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec.disk == null) {
         _logger.error("DatastoreCreateSpec.disk can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec.createOption == null) {
         _logger.error("DatastoreCreateSpec.createOption can't be null.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      if (spec.datastoreSize <= 0) {
         _logger.error("DatastoreCreateSpec.datastoreSize can't be 0.");
         opResult.error = StorageUtil.getFault("error.invalidArgument");
         return false;
      }

      return true;
   }

   /**
    * Requires a non-empty host array and a non-null datastore, writing any error into
    * opResults[0], which the callers size to one element.
    */
   private boolean validateUnmountAndMountSpecs(
         ManagedObjectReference[] hosts, ManagedObjectReference datastore,
         OperationResult[] opResults) {

      String errorText = "";

      if (hosts == null || hosts.length == 0) {
         errorText = StorageUtil.getLocalizedString("error.invalidHostArray");
         _logger.error(errorText);
         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return false;
      }

      if (datastore == null) {
         errorText = StorageUtil.getLocalizedString("error.invalidDatastore");
         _logger.error(errorText);
         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return false;
      }
      return true;
   }

   /**
    * Reads the datastore's info property and returns the VMFS uuid; null info or a non-VMFS info
    * type, or a failed read, set opResults[0] and return null.
    */
   private String getVmfsUuidForDatastore(ManagedObjectReference datastore,
         OperationResult[] opResults) {
      String vmfsUuid = "";
      try {
         Info dsInfo =
               (Info) QueryUtil.getProperty(_dataService, datastore,
                     DATASTORE_INFO_PROPERTY);

         if (dsInfo == null || !(dsInfo instanceof VmfsDatastoreInfo)) {
            String errorText =
                  StorageUtil.getLocalizedString("error.dsIsNotVMFS");
            _logger.error(errorText);
            opResults[0] = new OperationResult();
            opResults[0].error = new MethodFault(errorText);
            return null;
         }
         // The uuid, not the datastore reference, is what the storage system's mount and unmount
         // calls take.
         vmfsUuid = ((VmfsDatastoreInfo) dsInfo).vmfs.uuid;
      } catch (Exception e) {
         _logger.error(e);
         opResults[0] = new OperationResult();
         opResults[0].error = MixedUtil.getMethodFault(e);
         return null;
      }
      return vmfsUuid;
   }

   /**
    * Produces one result per host, in host order, each with the datastore as entity; a failure on
    * one host is recorded in its result and the remaining hosts are still processed.
    */
   private OperationResult[] mountOrUnmountDatastoreFromHosts(
         ManagedObjectReference[] hosts, String vmfsUuid, boolean mount,
         ManagedObjectReference datastore) {
      OperationResult[] opResults = new OperationResult[hosts.length];

      for (int i = 0; i < hosts.length; i++) {
         opResults[i] = new OperationResult();
         opResults[i].entity = datastore;

         // Hosts that are null, cannot be resolved, or report no mount capability are skipped, and
         // their results have no error and no effect.
         if (isHostVmfsDatastoreMountCapable(hosts[i])) {
            try {
               StorageSystem storageSystem =
                     _storageDataService.getHostStorageSystem(hosts[i]);
               if (mount) {
                  storageSystem.mountVmfsVolume(vmfsUuid);
               } else {
                  storageSystem.unmountVmfsVolume(vmfsUuid);
                  // Only an unmount gets a delayed effect; a mount result carries just the entity
                  // on success.
                  OperationEffect opEffect =
                        OperationEffect.newDelayedEffect();
                  opResults[i].effect = opEffect;
               }
            } catch (Exception e) {
               _logger.error(e);
               opResults[i].error = MixedUtil.getMethodFault(e);
            }
         }
      }
      return opResults;
   }

   /**
    * Moves datastores out of their clusters by moving them into each cluster's parent folder, with
    * one moveInto call and one result per target folder rather than per datastore.
    */
   private OperationResult[] moveDatastoresOutOfDsCluster(
         ManagedObjectReference[] datastoreRefs) {
      OperationResult errOpResult = null;
      OperationResult[] opResults = null;

      try {
         DataFetchCommand fetchService =
               DataFetchCommandFactory.getDataFetchCommand(_dataService);

         // Each query object gives, for one datastore, its cluster, the cluster's parent folder,
         // and the datastore itself in the provider field.
         Collection<MoveOutFromDsClusterQueryObject> dataQueryResults =
               fetchService.execute(MoveOutFromDsClusterQueryObject.class,
                     datastoreRefs);

         // Collect all affected datastore clusters and datastores
         // by their target folder.
         HashMap<ManagedObjectReference, Object[]> targetDsFolderMap =
               new HashMap<ManagedObjectReference, Object[]>();

         for (MoveOutFromDsClusterQueryObject queryResult : dataQueryResults) {
            // Each map value holds the distinct clusters at index 0 and the datastores to move at
            // index 1; e.g. ds1 and ds2 in cluster C1 and ds3 in C2, all under folder F, give one
            // entry F with [C1, C2] and [ds1, ds2, ds3].
            Object[] affDsClustersAndDatastores =
                  targetDsFolderMap.get(queryResult.dsClusterParentFolder);
            List<ManagedObjectReference> datastoreClusters;
            List<ManagedObjectReference> datastoreList;
            if (affDsClustersAndDatastores == null) {
               datastoreClusters = new ArrayList<ManagedObjectReference>();
               datastoreList = new ArrayList<ManagedObjectReference>();
               affDsClustersAndDatastores =
                     new Object[] { datastoreClusters, datastoreList };
               targetDsFolderMap.put(queryResult.dsClusterParentFolder,
                     affDsClustersAndDatastores);
            } else {
               datastoreClusters =
                     (List<ManagedObjectReference>) affDsClustersAndDatastores[0];
               datastoreList =
                     (List<ManagedObjectReference>) affDsClustersAndDatastores[1];
            }

            // Clusters are de-duplicated because several datastores can leave the same cluster;
            // datastores are added without a check.
            if (!datastoreClusters.contains(queryResult.dsClusterRef)) {
               datastoreClusters.add(queryResult.dsClusterRef);
            }

            datastoreList.add((ManagedObjectReference) queryResult.provider);
         }

         // Results are ordered by the map's key iteration, so their order is not tied to the order
         // of the input datastores.
         opResults = new OperationResult[targetDsFolderMap.size()];

         // For each target folder prepare the list of ds clusters from
         // which the datastores are removed and call MoveInto.
         int index = 0;
         for (ManagedObjectReference dsFolderRef : targetDsFolderMap.keySet()) {
            opResults[index] = new OperationResult();
            Object[] affectedDsClustersAndDatastores =
                  targetDsFolderMap.get(dsFolderRef);

            opResults[index].entity = dsFolderRef;
            List<ManagedObjectReference> dsClusterList =
                  (ArrayList<ManagedObjectReference>) affectedDsClustersAndDatastores[0];
            // The effect lists the clusters that lose members and is set before the move, so it is
            // present even when the move fails.
            opResults[index].effect = new OperationEffect();
            opResults[index].effect.affectedEntites =
                  dsClusterList.toArray(new ManagedObjectReference[0]);

            try {
               List<ManagedObjectReference> dsList =
                     (ArrayList<ManagedObjectReference>) affectedDsClustersAndDatastores[1];
               ManagedObjectReference[] dsRefs =
                     dsList.toArray(new ManagedObjectReference[0]);
               Folder dsFolder =
                     (Folder) ManagedObjectUtil
                           .getManagedObject(dsFolderRef);
               // The task reference is returned without waiting; a failure for one folder is
               // recorded in its own result and the other folders still get their move.
               opResults[index].task = dsFolder.moveInto(dsRefs);
            } catch (Exception ex) {
               _logger.error(ex);
               opResults[index].error = MixedUtil.getMethodFault(ex);
            }
            index++;
         }

      } catch (Exception e) {
         // A failure in the fetch or grouping step discards any partial work and returns a single
         // error result.
         _logger.error(e);
         errOpResult = new OperationResult();
         errOpResult.error = MixedUtil.getMethodFault(e);
         return new OperationResult[] { errOpResult };
      }

      return opResults;
   }

   /**
    * Returns false for a null reference, for a host that cannot be resolved, or when the host
    * reports no capability object; otherwise it returns the host's vmfsDatastoreMountCapable flag.
    */
   private static boolean isHostVmfsDatastoreMountCapable(
         ManagedObjectReference hostRef) {
      if (hostRef == null) {
         return false;
      }
      HostSystem host = null;
      try {
         host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      } catch (Exception e) {
         _logger.error(e);
         return false;
      }
      Capability hostCapability = host.getCapability();
      if (hostCapability != null) {
         return hostCapability.vmfsDatastoreMountCapable;
      }
      return false;
   }

   /**
    * Adds a new extent: trims the offered layout to sizeToAdd, has the host compute the partition
    * table for that layout, puts the new partition spec into the extend spec, re-matches extent
    * partition numbers, then calls extendVmfsDatastore.
    */
   private static ManagedObjectReference addNewExtentToDatastore(
         DatastoreSystem datastoreSystem, StorageSystem storageSystem,
         ManagedObjectReference datastore, DatastoreIncreaseSpec spec)
         throws Exception {
      VmfsDatastoreExtendSpec extendSpec =
            (VmfsDatastoreExtendSpec) spec.increaseOption.spec;
      // updateOptionLayout edits spec.increaseOption.info in place; its layout is what
      // computeDiskPartitionInfo receives next.
      if (!updateOptionLayout(spec.increaseOption, spec.sizeToAdd,
            spec.increaseOption.spec)) {
         throw new Exception(
               StorageUtil
                     .getLocalizedString("error.failedToComputeNewDiskLayout"));
      }
      String format = null;
      // A null or empty partition format is passed as null, so only a non-empty format reaches the
      // host.
      if (extendSpec.partition.partitionFormat != null
            && !extendSpec.partition.partitionFormat.isEmpty()) {
         format = extendSpec.partition.partitionFormat;
      }
      DiskPartitionInfo newDiskPartition =
            storageSystem.computeDiskPartitionInfo(
                  spec.disk.disk.devicePath,
                  spec.increaseOption.info.layout, format);
      extendSpec.partition = newDiskPartition.spec;

      // Update vmfsExtend extents partition numbers, in case they differ from
      // the original ones
      // (For example partitionumber before creating the vmfs can be 4,
      // and the new partition table returns a partition with number 2)
      Hashtable<Integer, Partition> partitionIndexToScsiPartitionMap =
            new Hashtable<Integer, Partition>();
      // Keys are the extents' partition numbers before the table is recomputed; values are the
      // same Partition objects held in extendSpec.extent, so changing a value updates the spec
      // array directly.
      if (extendSpec.extent != null) {
         for (Partition extentPartition : extendSpec.extent) {
            partitionIndexToScsiPartitionMap.put(extentPartition.partition,
                  extentPartition);
         }
      }

      // Start blocks stay the same across the recomputed table while partition numbers may change,
      // e.g. an extent starting at block 2048 with number 4 that now starts a range numbered 2 has
      // its spec partition set to 2.
      for (BlockRange originalExtentBlockRange : StorageUtil
            .getOptionInfoExtents(spec.increaseOption.info)) {
         BlockRange newBlockRange = null;
         // Find the corresponding BlockRgange in the new layout
         for (BlockRange blockRange : newDiskPartition.layout.partition) {
            if (blockRange.start.block == originalExtentBlockRange.start.block) {
               newBlockRange = blockRange;
               break;
            }
         }
         // An extent with no range at the same start block means the new table no longer matches
         // the planned layout, so the operation fails before the extend call.
         if (newBlockRange == null) {
            _logger
                  .error("addNewExtentToDatastore: failed to match the original block range with a new one!");
            throw new Exception(
                  StorageUtil
                        .getLocalizedString("error.failedToComputeNewDiskLayout"));
         }
         // Check if the old block range partition is under vmfs extend extend
         // If yes update it.
         Partition partitionMap =
               partitionIndexToScsiPartitionMap
                     .get(originalExtentBlockRange.partition);
         // Only extents listed in the extend spec are renumbered; block ranges without an entry in
         // the map are matched but not changed.
         if (partitionMap != null) {
            partitionMap.partition = newBlockRange.partition;
         }
      }

      return datastoreSystem.extendVmfsDatastore(datastore, extendSpec);
   }

   /**
    * Expands an existing extent: target size is its current size plus sizeToAdd, the extent's end
    * block is moved to fit, the host computes the resized partition table, and expandVmfsDatastore
    * is called with the new partition spec.
    */
   private static ManagedObjectReference expandDatastoreExtent(
         DatastoreSystem datastoreSystem, StorageSystem storageSystem,
         ManagedObjectReference datastore, DatastoreIncreaseSpec spec)
         throws Exception {
      VmfsDatastoreExpandSpec expandSpec =
            (VmfsDatastoreExpandSpec) spec.increaseOption.spec;
      // The option info is cast to SingleExtentInfo, so an expand option must carry single-extent
      // info.
      SingleExtentInfo info =
            (SingleExtentInfo) spec.increaseOption.info;

      // The block count is taken from the offered extent before its end block is changed below.
      long availableBlocks = StorageUtil.getNumberOfBlocks(info.vmfsExtent);
      // The current size comes from the disk's partition table as read from the host, so the
      // increase is added to what the extent holds now.
      long originalExtentSize =
            getOriginalExtentSize(storageSystem, spec, expandSpec);
      long newExtentSize = originalExtentSize + spec.sizeToAdd;

      // The block count is derived from the new size, the extent's block size and availableBlocks;
      // its end block then comes from its start block and that count.
      long numberOfBlocks =
            StorageUtil.getNumberOfBlocksForDatastore(newExtentSize,
                  info.vmfsExtent.start.blockSize, availableBlocks);
      info.vmfsExtent.end.block = StorageUtil
            .getEndBlockAddress(info.vmfsExtent.start.block, numberOfBlocks);

      String format = null;
      if (expandSpec.partition.partitionFormat != null
            && !expandSpec.partition.partitionFormat.isEmpty()) {
         format = expandSpec.partition.partitionFormat;
      }

      // The host computes the resized table from the expand extent and the edited vmfsExtent
      // range, so the end block must be set before this call.
      DiskPartitionInfo newDiskInfo =
            storageSystem.computeDiskPartitionInfoForResize(expandSpec.extent,
                  info.vmfsExtent, format);
      expandSpec.partition = newDiskInfo.spec;

      return datastoreSystem.expandVmfsDatastore(datastore, expandSpec);
   }

   private static long getOriginalExtentSize(StorageSystem storageSystem,
         DatastoreIncreaseSpec spec, VmfsDatastoreExpandSpec expandSpec)
         throws Exception {
      // Exactly one partition info is expected for the one device path; any other count stops the
      // expand with failedToComputeNewDiskLayout.
      DiskPartitionInfo[] diskPartitionInfos =
            storageSystem
                  .retrieveDiskPartitionInfo(new String[] { spec.disk.disk.devicePath });
      if (diskPartitionInfos == null || diskPartitionInfos.length != 1) {
         _logger
               .error("getOriginalExtentSize: Failed to retrieve original DiskPartitionInfo.");
         throw new Exception(
               StorageUtil
                     .getLocalizedString("error.failedToComputeNewDiskLayout"));
      }
      DiskPartitionInfo originalDiskPartitionInfo = diskPartitionInfos[0];
      // Finds the block range in the offered layout that belongs to the expand extent's partition
      // number, then uses its start block to locate the same range in the disk's current table.
      BlockRange newBlockRange =
            StorageUtil.findBlockRange(expandSpec.extent.partition,
                  spec.increaseOption.info.layout.partition);
      BlockRange originalBlockRange = null;
      for (BlockRange range : originalDiskPartitionInfo.layout.partition) {
         if (range.start.block == newBlockRange.start.block) {
            originalBlockRange = range;
            break;
         }
      }
      if (originalBlockRange == null) {
         _logger
               .error("getOriginalExtentSize: Failed to find disk's original block range.");
         throw new Exception(
               StorageUtil
                     .getLocalizedString("error.failedToComputeNewDiskLayout"));
      }
      // The size of the current block range is the extent's existing size, to which
      // expandDatastoreExtent adds sizeToAdd.
      return StorageUtil.getSizeOfBlockRange(originalBlockRange);
   }

   /**
    * Creates a VMFS datastore with the same layout steps as adding an extent, and also sets the
    * head extent's partition number on vmfs.extent before calling createVmfsDatastore.
    */
   private ManagedObjectReference addVmfsDatastore(
         VmfsDatastoreCreateSpec spec) throws Exception {
      // Trimming the offered layout to datastoreSize must come before computeDiskPartitionInfo,
      // which reads spec.createOption.info.layout.
      if (!updateOptionLayout(spec.createOption, spec.datastoreSize,
            spec.vmfsDatastoreCreateSpec)) {
         throw new Exception(
               StorageUtil
                     .getLocalizedString("error.failedToComputeNewDiskLayout"));
      }
      StorageSystem storageSystem =
            _storageDataService.getHostStorageSystem(spec.host);

      if (storageSystem == null) {
         _logger
               .error("expandDatastoreExtent: Failed to retrieve host's storageSystem.");
         throw new Exception(
               StorageUtil
                     .getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      String format = null;
      if (spec.vmfsDatastoreCreateSpec.partition.partitionFormat != null
            && !spec.vmfsDatastoreCreateSpec.partition.partitionFormat.isEmpty()) {
         format = spec.vmfsDatastoreCreateSpec.partition.partitionFormat;
      }
      DiskPartitionInfo newDiskPartition =
            storageSystem.computeDiskPartitionInfo(
                  spec.disk.disk.devicePath,
                  spec.createOption.info.layout, format);
      spec.vmfsDatastoreCreateSpec.partition = newDiskPartition.spec;
      // Keys are partition numbers from before the recomputation; values are the Partition objects
      // inside vmfsDatastoreCreateSpec.extent, changed in place below.
      Hashtable<Integer, Partition> partitionIndexToScsiPartitionMap =
            new Hashtable<Integer, Partition>();
      if (spec.vmfsDatastoreCreateSpec.extent != null) {
         for (Partition extentPartition : spec.vmfsDatastoreCreateSpec.extent) {
            partitionIndexToScsiPartitionMap.put(extentPartition.partition,
                  extentPartition);
         }
      }

      // Update the partition numbers of vmfs blockranges
      // Keep in mind that the old and the new partition can differ
      // for example old partition number can be 4 and the new one can be 2
      // we need to update the vmfs extents
      boolean isHeadExtent = true;
      for (BlockRange originalExtentBlockRange : StorageUtil
            .getOptionInfoExtents(spec.createOption.info)) {
         BlockRange newBlockRange = null;
         // Find the corresponding BlockRange in the new layout
         for (BlockRange blockRange : newDiskPartition.layout.partition) {
            if (blockRange.start.block == originalExtentBlockRange.start.block) {
               newBlockRange = blockRange;
               break;
            }
         }
         if (newBlockRange == null) {
            _logger
                  .error("createVmfsDatastore: failed to match the original blockrange "
                        + "with a new one!");
            throw new Exception(
                  StorageUtil
                        .getLocalizedString("error.failedToComputeNewDiskLayout"));
         }
         Partition partitionMap =
               partitionIndexToScsiPartitionMap
                     .get(originalExtentBlockRange.partition);
         if (partitionMap != null) {
            partitionMap.partition = newBlockRange.partition;
         }
         if (isHeadExtent) {
            isHeadExtent = false;
            spec.vmfsDatastoreCreateSpec.vmfs.extent.partition =
                  newBlockRange.partition;
         }
      }
      // Returns the reference of the datastore created by the host's datastore system.
      return _storageDataService.getHostDatastoreSystem(spec.host)
            .createVmfsDatastore(spec.vmfsDatastoreCreateSpec);
   }

   /**
    * Chooses the layout update by option info type; any other info type returns false, which both
    * callers turn into failedToComputeNewDiskLayout.
    */
   private static boolean updateOptionLayout(VmfsDatastoreOption option,
         long datastoreSize, VmfsDatastoreSpec spec) {
      if (option.info instanceof SingleExtentInfo) {
         SingleExtentInfo singleExtentInfo =
               (SingleExtentInfo) option.info;
         return updateSingleExtentInfoLayout(singleExtentInfo, datastoreSize);
      } else if (option.info instanceof MultipleExtentInfo) {
         MultipleExtentInfo multiExtentInfo =
               (MultipleExtentInfo) option.info;
         return updateMultipleExtentInfoLayout(multiExtentInfo, datastoreSize,
               spec);
      } else {
         return false;
      }
   }

   /**
    * Finds the layout block range for the VMFS extent's partition number and moves its end block
    * so the range holds the block count needed for datastoreSize; false only when no such range
    * exists.
    */
   private static boolean updateSingleExtentInfoLayout(
         SingleExtentInfo info, long datastoreSize) {
      BlockRange extentBlockRange =
            StorageUtil.findBlockRange(info.vmfsExtent.partition
                  .intValue(), info.layout.partition);
      if (extentBlockRange == null) {
         _logger
               .error("updateSingelExtentInfoLayout: failed to find the block range!");
         return false;
      }

      // The available block count is read before the end block is changed, so the block count is
      // based on the range as offered.
      long availableBlocks =
            StorageUtil.getNumberOfBlocks(extentBlockRange);
      long numberOfBlocks =
            StorageUtil.getNumberOfBlocksForDatastore(datastoreSize,
                  info.vmfsExtent.start.blockSize, availableBlocks);
      long endBlockAddress =
            StorageUtil.getEndBlockAddress(extentBlockRange.start.block,
                  numberOfBlocks);
      extentBlockRange.end.block = endBlockAddress;

      return true;
   }

   /**
    * Spends the needed blocks across the extents in order, moves the end block of the last extent
    * used, then drops the unused extents from the layout, from info.vmfsExtent and from the spec's
    * partition list.
    */
   private static boolean updateMultipleExtentInfoLayout(
         MultipleExtentInfo info, long datastoreSize,
         VmfsDatastoreSpec datastoreSpec) {
      BlockRange[] extents = info.vmfsExtent;
      // An empty extent array has nothing to fill, so it is rejected before any block counts are
      // read.
      if (extents.length == 0) {
         _logger
               .error("updateMultipleExtentInfoLayout: invalid number of Vmfs Extents!");
         return false;
      }

      // Available blocks are the sum over all offered extents, and the block size of the first
      // extent is used for the whole conversion.
      long availableBlocks = getNumberOfAvailableBlocks(extents);
      long numberOfBlocks =
            StorageUtil.getNumberOfBlocksForDatastore(datastoreSize,
                  extents[0].start.blockSize, availableBlocks);

      int extentIndex = 0;
      // E.g. extents of 1000, 500 and 800 blocks with 1300 needed: the first leaves 300, the
      // second has room, so its layout range ends 300 blocks after its start and extentIndex stops
      // at 2, leaving the third extent unused.
      while (numberOfBlocks > 0 && (extentIndex < extents.length)) {
         BlockRange blockRange = extents[extentIndex];

         long span = StorageUtil.getNumberOfBlocks(blockRange);
         // Extents used in full keep their whole range; only the extent where the count runs out
         // has its layout end block moved.
         if (span >= numberOfBlocks) {
            // This is the last vmfs extent we need to update
            BlockRange layoutBlockRange =
                  StorageUtil.findBlockRange(blockRange.partition.intValue(),
                        info.layout.partition);

            if (layoutBlockRange == null) {
               _logger
                     .error("updateMultipleExtentInfoLayout: failed to find layout block range!");
               return false;
            }
            long endBlockAddress =
                  StorageUtil.getEndBlockAddress(
                        layoutBlockRange.start.block, numberOfBlocks);
            layoutBlockRange.end.block = endBlockAddress;
            numberOfBlocks = 0;
         } else {
            numberOfBlocks -= span;
         }
         extentIndex++;
      }
      // Remove not used partitions and vmfs extents
      ArrayList<BlockRange> filteredBlockRanges =
            new ArrayList<BlockRange>();
      // filterout all unused vmfs blockranges from the disk partiton layout
      for (BlockRange blockRangeToFilter : info.layout.partition) {
         boolean filterOut = false;
         if (blockRangeToFilter.partition != null) {
            // Only partitions of extents from extentIndex onward are removed; layout ranges
            // without a partition number are kept.
            for (int i = extentIndex; i < info.vmfsExtent.length; i++) {
               if ((info.vmfsExtent[i].partition != null)
                     && blockRangeToFilter.partition
                           .equals(info.vmfsExtent[i].partition)) {
                  // This is unused block ranges.
                  filterOut = true;
                  break;
               }
            }
         }
         if (!filterOut) {
            filteredBlockRanges.add(blockRangeToFilter);
         }
      }

      info.layout.partition =
            filteredBlockRanges.toArray(new BlockRange[0]);
      // modify the number of extentents
      info.vmfsExtent =
            Arrays.copyOf(extents, extentIndex, BlockRange[].class);

      // Trim the spec's scsi partition list to the extents in use
      if (datastoreSpec instanceof com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec) {
         com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec createSpec =
               (com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec) datastoreSpec;
         // The create spec keeps extentIndex - 1 partitions and the extend spec keeps extentIndex;
         // for a create, addVmfsDatastore sets the head extent's partition separately on
         // vmfs.extent.
         if (createSpec.extent != null
               && ((extentIndex - 1) < createSpec.extent.length)) {
            createSpec.extent =
                  Arrays.copyOf(createSpec.extent, (extentIndex - 1),
                        Partition[].class);
         }
      } else if (datastoreSpec instanceof VmfsDatastoreExtendSpec) {
         VmfsDatastoreExtendSpec extendSpec =
               (VmfsDatastoreExtendSpec) datastoreSpec;
         if (extendSpec.extent != null
               && (extentIndex < extendSpec.extent.length)) {
            extendSpec.extent =
                  Arrays.copyOf(extendSpec.extent, extentIndex,
                        Partition[].class);
         }
      }

      return true;
   }

   /**
    * Sums the block spans of every extent, giving the most blocks a multi-extent datastore can
    * use.
    */
   private static long getNumberOfAvailableBlocks(BlockRange[] extents) {
      long availableBlocks = 0;
      for (BlockRange blockRange : extents) {
         availableBlocks += StorageUtil.getNumberOfBlocks(blockRange);
      }
      return availableBlocks;
   }

   /**
    * Creates a new scheduled task attached to the storage resource manager of the server that owns
    * the datastore, using the action built by createConfigureSiocScheduledTaskSpec.
    */
   private ManagedObjectReference createScheduleTaskForConfigureSIOC(
         ManagedObjectReference dsRef, IORMConfigSpec spec,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      ServiceInstanceContent serviceContent =
            StorageUtil.getServiceInstanceContent(dsRef);
      ManagedObjectReference storageManagerRef =
            serviceContent.getStorageResourceManager();

      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createConfigureSiocScheduledTaskSpec(dsRef, spec, scheduleSpec);
      return SchedulingUtil.createVcScheduledTaskForObject(_dataService,
            storageManagerRef, vcTaskSpec);
   }

   /**
    * Updates the existing scheduled task that scheduleSpec identifies, replacing its definition
    * with a freshly built one for this datastore.
    */
   private ManagedObjectReference editScheduleTaskForConfigureSIOC(
         ManagedObjectReference dsRef, IORMConfigSpec spec,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createConfigureSiocScheduledTaskSpec(dsRef, spec, scheduleSpec);
      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   /**
    * Builds the scheduled task from the client's schedule settings and sets its action to
    * ConfigureDatastoreIORM_Task with the datastore and I/O control spec as arguments, matching
    * the call made by the immediate IORM apply.
    */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec createConfigureSiocScheduledTaskSpec(
         ManagedObjectReference dsRef, IORMConfigSpec spec,
         ScheduledTaskSpec scheduleSpec) {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
      vcTaskSpec.action =
            SchedulingUtil.newMethodAction("ConfigureDatastoreIORM_Task",
                  new Object[] { dsRef, spec });
      return vcTaskSpec;
   }
}
