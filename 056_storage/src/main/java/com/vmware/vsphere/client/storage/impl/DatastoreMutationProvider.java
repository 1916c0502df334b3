package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.StorageResourceManager.IORMConfigSpec;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.ResignatureRescanResult;
import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsResolutionResult;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsResolutionSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExpandSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExtendSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vim.binding.vim.host.VmfsDatastoreSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.util.QueryUtil;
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
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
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
 * Datastore mutation provider contains add and apply mutation operations for
 * vim.Datastore entity, supporting different types of datastores (VMFS, NAS,
 * VVOL).
 */
public class DatastoreMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory
         .getLog(DatastoreMutationProvider.class);

   // Property for retrieving the supported vmfs versions on ESX/vCenter
   private static final String HOST_SUPPORTED_VMFS_VERSION_PROPERTY =
         "capability.supportedVmfsMajorVersion";
   private static final String HOST_NAME_PROPERTY = "name";

   // Property for retrieving the vmfs.uuid form the info on a Datastore.
   private static final String DATASTORE_INFO_PROPERTY = "info";
   /**
    * This path selects info only when it is a VmfsDatastoreInfo and reads its vmfs.uuid. It is
    * used as a query constraint in getDatastoreByUuid.
    */
   private static final String DATASTORE_VMFS_UUID_PROPERTY =
         DATASTORE_INFO_PROPERTY + "[@type='VmfsDatastoreInfo'].vmfs.uuid";

   // Property for retrieving host mount information
   private static final String HOST_MOUNT_PROPERTY = "hostMount";

   // Property for retrieving a Datastore's connected host
   private static final String DATASTORE_CONNECTED_HOST_PROPERTY =
         "connectedHost";

   private DataService _dataService;
   private LegacyAuthorizationService _authorizationService;
   private TaskMonitor _taskMonitor;
   private StorageDataService _storageDataService;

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
    * Adds a new datastore of type VMFS.
    *
    * @param spec
    *           - the spec to used to create the datastore. The created
    *           datastore should be returned in the operation result.
    */
    public OperationResult add(VmfsDatastoreCreateSpec spec) {
      return addInternal(spec);
   }

   /**
    * Adds a new datastore of type NAS.
    *
    * @param spec
    *           - the spec to used to create the datastore. The created
    *           datastore should be returned in the operation result.
    */
    public OperationResult add(NfsDatastoreCreateSpec spec) {
      return addInternal(spec);
   }

   /**
    * Adds a new datastore of type VVOL.
    *
    * @param spec
    *           - the spec to used to create the datastore. The created
    *           datastore should be returned in the operation result.
    */
    public OperationResult add(CreateVvolDatastoreSpec spec) {
      return addInternal(spec);
   }

   /**
    * Mount an inaccessible VMFS volume to source host. The mounted datastore
    * should be returned in the operation result
    *
    * @param spec
    *           - the spec to used to perform the mount. The mounted datastore
    *           should be returned in the operation result.
    */
    public OperationResult add(VmfsForceMountSpec spec) {
      return addInternal(spec);
   }

   /**
    * Resignature an unresolved VMFS—the VMFS volume will be mounted as new
    * datastore.
    *
    * @param spec
    *           - the spec to used to perform the resignature.
    *           The created datastore should be returned in the operation result.
    */
    public OperationResult add(VmfsDatastoreResignatureSpec spec) {
      return addInternal(spec);
   }

   /**
    * Configure datastorage I/O control:
    *
    * @param datastoreRef
    *           - the datastore you want to configure.
    * @param spec
    *           - the configuration you want to apply to the entity. Note: the
    *           configuration for dsio is per datastore, but there is only one
    *           iorm config spec data object in sdk and what datastore to apply
    *           it to is specified by the first parameter.
    */
    public OperationResult apply(final ManagedObjectReference datastoreRef, final IORMConfigSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = datastoreRef;

      if (datastoreRef == null) {
         _logger.error("Configure datastore IORM: datastore can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidDatastore"));
         return opResult;
      }

      try {
         ServiceInstanceContent serviceContent = StorageUtil
               .getServiceInstanceContent(datastoreRef);
         StorageResourceManager storageResourceManager = (StorageResourceManager) ManagedObjectUtil
               .getManagedObject(serviceContent.storageResourceManager);
         // The IORM change runs as a host-side task. Its reference is returned without waiting for
         // it to finish.
         opResult.task = storageResourceManager
               .ConfigureDatastoreIORM(datastoreRef, spec);
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to configure datastore I/O resource management.",
               e);
      }

      return opResult;
   }

   /**
    * Refresh datastore.
    *
    * @param datastoreRef
    *           - the datastore to refresh.
    * @param spec
    *           - the refresh datastore spec(not needed).
    */
    public OperationResult apply(ManagedObjectReference datastoreRef, DatastoreRefreshSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = datastoreRef;

      if (datastoreRef == null) {
         _logger.error("Refresh datastore: datastore can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidDatastore"));

         return opResult;
      }

      try {
         Datastore datastore = (Datastore) ManagedObjectUtil
               .getManagedObject(datastoreRef);
         // This call is synchronous. It returns no task and records no effect.
         datastore.refreshStorageInfo();
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to refresh datastore info.", e);
      }

      return opResult;
   }

   /**
    * Increase VMFS datastore capacity.
    *
    * @param datastore
    *           - the datastore to increase.
    * @param spec
    *           - the increase datastore spec. Contains the host on which the
    *           increase operation is done, the disk that will be added or
    *           grown, the datastore increase option with the extend or expand
    *           spec, and the size that will be added.
    */
    public OperationResult apply(
         ManagedObjectReference datastore, DatastoreIncreaseSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = datastore;

      if (datastore == null) {
         _logger.error("increaseVmfsDatastore: datastore can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidDatastore"));

         return opResult;
      }

      // Every spec field used below (host, disk, increaseOption, its spec and sizeToAdd) is
      // checked before any host call.
      if (!validateDatastoreIncreaseSpec(spec, opResult)) {
         return opResult;
      }

      try {

         DatastoreSystem datastoreSystem = _storageDataService
               .getHostDatastoreSystem(spec.host);
         // A host whose datastore or storage system cannot be retrieved fails the increase before
         // anything on disk is changed.
         if (datastoreSystem == null) {
            _logger.error(
                  "increaseDatastore: Failed to retrieve datastoreSystem for host.");
            opResult.error = StorageUtil.getFault(I18nUtil
                  .getLocalizedString("error.failedToRetrieveHostInfo"));
            return opResult;
         }

         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(spec.host);
         if (storageSystem == null) {
            _logger.error(
                  "increaseDatastore: Failed to retrieve storageSystem for host.");
            opResult.error = StorageUtil.getFault(I18nUtil
                  .getLocalizedString("error.failedToRetrieveHostInfo"));
            return opResult;
         }

         // check the type of the vmfsDatastoreSpec
         if ((Object) spec.increaseOption.spec instanceof VmfsDatastoreExtendSpec) {
            opResult.result = addNewExtentToDatastore(datastoreSystem,
                  storageSystem, datastore, spec);
         } else if ((Object) spec.increaseOption.spec instanceof VmfsDatastoreExpandSpec) {
            opResult.result = expandDatastoreExtent(datastoreSystem,
                  storageSystem, datastore, spec);
         }

      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to increase datastore capacity.", e);
      }

      return opResult;
   }

   /**
    * Unmount VMFS datastore from list of hosts.
    *
    * @param host
    *           - the host from which we want to unmount the datastore.
    * @param spec
    *           - unmount spec. Contains the datastore to unmount.
    */

    public OperationResult apply(ManagedObjectReference host, VmfsDatastoreUnmountSpec spec) {
      // The single-host form wraps the host in an array and returns the first result.
      ManagedObjectReference[] hosts = new ManagedObjectReference[]{host};
      OperationResult[] opResults = applyOnMultiEntity(hosts, spec);
      return opResults[0];
   }
  public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] hosts, VmfsDatastoreUnmountSpec spec) {

      OperationResult[] opResults;
      // Only the error paths below fill this one-slot array. On success a new array with one entry
      // per host is returned. Either way index 0 exists, which the single-host apply relies on.
      opResults = new OperationResult[1];

      if (spec == null) {
         String errorText = I18nUtil
               .getLocalizedString("error.vmfsDsUnmountSpecInvalid");
         _logger.error(errorText);

         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return opResults;
      }

      // Validation and UUID lookup failures are reported in a single result, however many hosts
      // were passed.
      if (!validateUnmountAndMountSpecs(hosts, spec.datastoreToUnmount, opResults)) {
         return opResults;
      }
      // get the vmfs uuid
      String vmfsUuid = getVmfsUuidForDatastore(spec.datastoreToUnmount,
            opResults);
      if (vmfsUuid == null) {
         return opResults;
      }

      // unmount the vmfs datastore
      return mountOrUnmountDatastoreFromHosts(hosts, vmfsUuid, false,
            spec.datastoreToUnmount);
   }

   /**
    * Mount VMFS datastore on a list of hosts.
    */
    public OperationResult apply(ManagedObjectReference hostRef, VmfsDatastoreHostsMountSpec spec) {
      // The single-host form wraps the host in an array and returns the first result.
      ManagedObjectReference[] remainingHosts = new ManagedObjectReference[]{hostRef};
      OperationResult[] opResults = applyOnMultiEntity(remainingHosts, spec);
      return opResults[0];
   }
 public OperationResult[] applyOnMultiEntity(
               ManagedObjectReference[] remainingHosts, VmfsDatastoreHostsMountSpec spec) {
      OperationResult[] opResults;
      opResults = new OperationResult[1];

      if (spec == null) {
         String errorText = I18nUtil.getLocalizedString("error.vmfsDsMountSpecInvalid");
         _logger.error(errorText);

         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return opResults;
      }

      if (!validateUnmountAndMountSpecs(remainingHosts, spec.datastoreToMount, opResults)) {
         return opResults;
      }

      String vmfsUuid = getVmfsUuidForDatastore(spec.datastoreToMount, opResults);
      if (vmfsUuid == null) {
         return opResults;
      }

      return mountOrUnmountDatastoreFromHosts(remainingHosts, vmfsUuid, true,
            spec.datastoreToMount);
   }

   /**
    * Remove a datastore from a datastore cluster.
    */
    public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] datastoreRefs, MoveOutFromDsClusterSpec spec) {

      return moveDatastoresOutOfDsCluster(datastoreRefs);
   }

   /**
    * Edit the vmfs unmap priority.
    *
    * @throws Exception
    */
    public OperationResult apply(
         ManagedObjectReference datastoreRef, VmfsDatastoreUnmapPrioritySpec spec) throws Exception {
      OperationResult result = new OperationResult();

      if (spec == null) {

         String errorText = I18nUtil
               .getLocalizedString("error.vmfsDsUnmapPrioritySpecInvalid");
         _logger.error(errorText);

         result = new OperationResult();
         result.error = new MethodFault(errorText);
         return result;
      }

      // If any of these is null, nothing is changed and the result has no entity, result or error.
      if (datastoreRef != null && spec.hostRef != null
            && spec.vmfsUuid != null && spec.unmapPriority != null) {
         
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(spec.hostRef);
         if (storageSystem == null) {
            _logger.error(
                  "editSpaceReclamationPriority: Failed to retrieve storageSystem for host.");
            result.error = StorageUtil.getFault(I18nUtil
                  .getLocalizedString("error.failedToRetrieveHostInfo"));
            return result;
         }

         // The update is synchronous, and the priority that was applied is echoed back as the
         // result.
         storageSystem.updateVmfsUnmapPriority(spec.vmfsUuid,
               spec.unmapPriority);
          
         result.entity = datastoreRef;
         result.result = spec.unmapPriority;
      }

      return result;
   }

   /**
    * Deferred mutation to change the Datastore I/O Control settings. The method
    * schedules a vim.scheduler.ScheduledTask for the configuration operation
    * with scheduleSpec. If the operation fails the task entity is not created
    * <p>
    * Request parameters are:
    *
    * @param dsRefs
    *           References to the entities or entity proxies which should be
    *           configured.
    * @param spec
    *           Specification with the new SIOC settings.
    * @param scheduleSpec
    *           Specification with the task creation or modification parameters.
    *           No other mutations to the task are supported.
    */
    public OperationResult[] applyOnMultiEntityDeferred(ManagedObjectReference[] dsRefs,
         final IORMConfigSpec spec, final ScheduledTaskSpec scheduleSpec) {

      // Results line up index for index with dsRefs. A failure on one datastore is recorded in its
      // result and does not stop the rest. dsRefs and scheduleSpec must be non-null.
      OperationResult[] results = new OperationResult[dsRefs.length];
      OperationResult result = null;
      ManagedObjectReference schTaskRef = null;
      // scheduleSpec is shared across the loop and its name is overwritten for each datastore. The
      // base name is kept so that every index is formatted from the original name, not from the
      // previous batch name.
      String origTaskName = scheduleSpec.name;
      for (int i = 0; i < dsRefs.length; i++) {
         result = new OperationResult();
         try {

            // Allow the batched tasks to have unique names
            scheduleSpec.name = SchedulingUtil.formatTaskNameForBatch(
                  origTaskName, i, dsRefs.length);

            // A spec that already names a scheduled task is edited. Otherwise a new scheduled task
            // is created.
            if (scheduleSpec.scheduledTask != null) {
               // Modify the schedule for Configure SIOC
               schTaskRef = editScheduleTaskForConfigureSIOC(
                     dsRefs[i], spec, scheduleSpec);
            } else {
               // Create a new schedule for Configure SIOC
               schTaskRef = createScheduleTaskForConfigureSIOC(
                     dsRefs[i], spec, scheduleSpec);
            }

            result.entity = schTaskRef;
         } catch (Exception ex) {
            _logger.error("Could not update the scheduled task for Configure SIOC", ex);
            result.error = MixedUtil.getMethodFault(ex);
         }

         results[i] = result;
      }

      return results;
   }

   /**
    * Upgrade VMFS datastore mutation.
    */
    public OperationResult apply(ManagedObjectReference dsRef, VmfsDatastoreUpgradeSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = dsRef;
      
      try {
         HostMount hostMount = null;
         try {
            // A failure while finding a host mount becomes an error built from the exception
            // message, and the upgrade is not attempted.
            hostMount = getConnectedAndAuthorizedHostMountForDatastore(dsRef);
         } catch (Exception ex) {
            _logger.error("DatastoreMutationProvider: Error when retrieving mountInfo for datastore: [" + dsRef +  "]"
                  , ex);
            opResult.error = new MethodFault(ex.getMessage());
            return opResult;
         }
         
         if (hostMount == null) {
            _logger.warn("DatastoreMutationProvider: Error when retrieving mountInfo for datastore: [" + dsRef 
                  + "]. Result is null.");
            return opResult;
         }
         
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(hostMount.key);
         // The upgrade runs through the first qualifying host, against that mount's path.
         storageSystem.upgradeVmfs(hostMount.mountInfo.path);
         
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during UpgradeVmfsDatastore:", e);
         
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }
   
   /**
    * Performs the maintenance operation on a datastore.
    *
    * @param datastoreRef
    *           - the datastore on which the operation will be performed.
    * @param spec
    *           - defines the operation's arguments.
    */
    public OperationResult apply(
         ManagedObjectReference datastoreRef, DatastoreMaintenanceSpec spec) {
      // A null spec is treated as a programming error and throws, instead of being reported in the
      // result as the other mutations do.
      if (spec == null) {
         // Incorrect usage!
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("error.maintenanceSpecInvalid"));
      }
      return DatastoreMaintenanceOpUtil.applyMaintenanceOperation(datastoreRef, spec);
   }
   
   /**
    * Validate VMFS upgrade normally on a list of datastores
    */
    public ValidationResult[] validateOnMultiEntity(Object[] entities, 
               VmfsDatastoreUpgradeValidationSpec spec) {
      // There is one ValidationResult per entity, at the same index. Entities are cast to
      // ManagedObjectReference.
      ValidationResult[] result = new ValidationResult[entities.length];
      for (int i = 0; i < entities.length; i++) {
         ValidationResult dsResult;
         Object datastore = entities[i];
         dsResult = new ValidationResult();
         dsResult.entity = entities[i];
         
         // 1) All datastores should have a HostMount entry
         HostMount hostMount = null;
         try {
            hostMount = getConnectedAndAuthorizedHostMountForDatastore((ManagedObjectReference) datastore);
         } catch (Exception ex) {
            _logger.error("DatastoreMutationProvider: Error when retrieving mountInfo for datastore: [" + datastore +  "]"
                  , ex);
         }
         
         // Without a qualifying mount the datastore's VMFS version cannot be judged, so a message
         // is returned in place of host names.
         if (hostMount == null) {
            _logger.warn("DatastoreMutationProvider: Datastore [" + datastore 
                  + "]. doesnot have a valid hostMount. User is either missing privileges or hosts are"
                  + "disconnected.");
            // Leave input specific message for cases all hosts are disconnected or user doesn't have privileges for any of the
            // hosts connected to the datastore. We cannot say for sure if this datastore is of VMFS5 without hostMount
            String message = I18nUtil.getLocalizedString("error.invalidHostMountForUser");
            dsResult.result = new String[] {message};
            result[i] = dsResult;
            continue;
         }
         
         // 2) Collect the hosts of the datastore that don't support VMFS 5
         PropertyValue[] hostProperties = null; 
         try {
            hostProperties = QueryUtil.getPropertiesForRelatedObjects(_dataService, datastore, 
                  "hostKey", "HostSystem", new String[] { HOST_SUPPORTED_VMFS_VERSION_PROPERTY , HOST_NAME_PROPERTY });
         } catch (Exception ex) {
            _logger.error("DatastoreMutationProvider: Error when retrieving supportedVmfsMajorVersion & name for" +
                  " host connected to datastore: [" + datastore + "]", ex);
         }
         
         if (hostProperties != null) {
            HashMap<ManagedObjectReference, PropertyValue[]> hostPropertiesHashMap = 
                  new HashMap<ManagedObjectReference, PropertyValue[]>();
            for (final PropertyValue hostValue : hostProperties) {
               // Each host gets a two-slot array. Slot 0 holds supportedVmfsMajorVersion and slot
               // 1 holds name, whatever order the property values arrive in.
               if (hostPropertiesHashMap.get(hostValue.resourceObject) == null) {
                  // HashMap for host with the first and second elements in the List
                  // representing supportedVmfsMajorVersion and name respectively
                  hostPropertiesHashMap.put((ManagedObjectReference) hostValue.resourceObject, new PropertyValue[2]);
               }
               
               if (hostValue.propertyName.equals(HOST_SUPPORTED_VMFS_VERSION_PROPERTY)) {
                  hostPropertiesHashMap.get(hostValue.resourceObject)[0] = hostValue;
               } else if (hostValue.propertyName.equals(HOST_NAME_PROPERTY)) {
                  hostPropertiesHashMap.get(hostValue.resourceObject)[1] = hostValue;
               }
            }
            
            // check if each single host supports VMFS 5
            ArrayList<Object> resultList = new ArrayList<Object>();
            // A host is reported when hostSupportsVmfs5 returns false for its version array. The
            // reported item is the host's name PropertyValue, not a plain string.
            for (ManagedObjectReference host : hostPropertiesHashMap.keySet()) {
               PropertyValue[] hostPropertiesArray = hostPropertiesHashMap.get(host);
               if (!StorageUtil.hostSupportsVmfs5(
                     (int[]) hostPropertiesArray[0].value)) {
                  resultList.add(hostPropertiesArray[1]);   
               }
            }
               
            if (resultList.size()!= 0) {
               Object[] resultArray = new Object[resultList.size()];
               dsResult.result = resultList.toArray(resultArray);
            } else {
               // A null result means every host with properties passed the VMFS 5 check.
               dsResult.result = null;
            }
         } else {
            // Leave generic message for cases when we cannot get host information because we don't have privilege
            // or host is disconnected.
            String message = I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo");
            _logger.error("DatastoreMutationProvider: Error when retrieving supportedVmfsMajorVersion & name for" +
                  " host connected to datastore: [" + datastore + "]. Result is null.");
            dsResult.result = new String[] {message};
         }
         
         result[i] = dsResult;
      }
      
      return result;
   }
   
   /**
    * This returns the first hostMount, in property order, whose host is connected and on which the
    * caller holds Host.Config.Storage. It returns null when no mount qualifies. Query failures
    * propagate as exceptions.
    */
   private Datastore.HostMount getConnectedAndAuthorizedHostMountForDatastore(ManagedObjectReference dsRef) throws Exception {
      HostMount[] hostMounts =
            (HostMount[]) QueryUtil.getProperty(_dataService, dsRef, HOST_MOUNT_PROPERTY);
      for (HostMount hostMount : hostMounts) {
         if (hostMount != null && StorageUtil.isHostConnected(hostMount.key)) {
            if (_authorizationService.checkPrivileges(new ManagedObjectReference[] {hostMount.key}, 
                  new String[] { "Host.Config.Storage" })) {   
               return hostMount;
            }
         }
      }
      
      return null;
   }
   
   /**
    * Method add provides common functionality for all types of mutation add
    * operations.
    *
    * @param spec
    *           -dataObject that will be used to create a new datastore
    * @return - OperationResult object which contains either the created
    *         datastore or an error.
    */
   private OperationResult addInternal(DatastoreCreateSpec spec) {
      // Validation runs before the entity is set, so an invalid spec yields a result with only an
      // error.
      OperationResult opResult = new OperationResult();

      if (!validateDatastoreCreateSpec(spec, opResult)) {
         return opResult;
      }

      opResult.entity = spec.host;
      // The host is reported as affected with a delayed effect, because the new datastore shows up
      // on it later.
      OperationEffect opEffect = OperationEffect.newDelayedEffect();
      opEffect.affectedEntites = new Object[] { spec.host };
      opResult.effect = opEffect;

      try {
         // check the instance of the spec object
         if (spec instanceof NfsDatastoreCreateSpec) {
            opResult.result = _storageDataService
                  .getHostDatastoreSystem(spec.host)
                  .createNasDatastore(((NfsDatastoreCreateSpec) spec).nfsDatastoreCreateSpec);

         } else if (spec instanceof VmfsDatastoreCreateSpec) {
            opResult.result = addVmfsDatastore(((VmfsDatastoreCreateSpec) spec));

         } else if (spec instanceof VmfsForceMountSpec) {
            UnresolvedVmfsResolutionSpec[] resolutionSpecs = new
                  UnresolvedVmfsResolutionSpec[] { ((VmfsForceMountSpec) spec).vmfsDatastoreForceMountSpec };

            UnresolvedVmfsResolutionResult[] resolutionResults =
                  _storageDataService.getHostStorageSystem(spec.host)
                  .resolveMultipleUnresolvedVmfsVolumes(resolutionSpecs);

            // Exactly one resolution spec was sent, so only the first result is read.
            UnresolvedVmfsResolutionResult resolutionResult = resolutionResults[0];

            if (resolutionResult.fault != null) {
               // The host's fault is thrown to reach the catch below, where it becomes the
               // result's error.
               throw resolutionResult.fault;
            } else {
               // fetch the newly mounted datastore from its vmfs UUID
               opResult.result = getDatastoreByUuid(spec.host, resolutionResult.vmfs.uuid);
            }

         } else if (spec instanceof VmfsDatastoreResignatureSpec) {
          
            ManagedObjectReference taskRef = _storageDataService
                  .getHostDatastoreSystem(spec.host)
                  .resignatureUnresolvedVmfsVolume(((VmfsDatastoreResignatureSpec) spec).vmfsDatastoreResignatureSpec);
         
            opResult.task = taskRef;
            
            // block until this task is finished
            TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
            if (taskInfo.error != null) {
               throw taskInfo.error;
            } else {
                  ResignatureRescanResult resignatureResult =
                        (ResignatureRescanResult) taskInfo.result;
                  opResult.result = resignatureResult.result;
            }
            
         } else if (spec instanceof CreateVvolDatastoreSpec) {
            DatastoreSystem datastoreSystem = _storageDataService
                  .getHostDatastoreSystem(spec.host);
            opResult.result = datastoreSystem
                  .createVvolDatastore(((CreateVvolDatastoreSpec) spec).vvolDatastoreSpec);
         }

         // If the storage folder is provided move the created datastore inside
         if (opResult.result instanceof ManagedObjectReference
               && spec.storageFolder != null) {
            moveDatastoreToStorageFolder(
                  (ManagedObjectReference) opResult.result, spec.storageFolder);
         }

      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error("Failed to create datastore.", e);
      }

      return opResult;
   }

   private ManagedObjectReference
         getDatastoreByUuid(final ManagedObjectReference host, final String uuid)
         throws Exception {
      Constraint datastoresForHostConstraint =
            QueryUtil.createConstraintForRelationship(host, "datastore", "Datastore");
      Constraint propertyConstraint =
            QueryUtil.createPropertyConstraint("Datastore",
                  DATASTORE_VMFS_UUID_PROPERTY, Comparator.EQUALS, uuid);
      Constraint compConstraint =
            QueryUtil.createCompositeConstraint(new Constraint[] {
                  datastoresForHostConstraint, propertyConstraint }, Conjoiner.AND);

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = QueryUtil.createEmptyResourceSpec();
      querySpec.resourceSpec.constraint = compConstraint;

      ResultSet resultSet = QueryUtil.getData(_dataService, querySpec);

      // Expected size of result set: 1
      if (resultSet.items.length == 1) {
         return (ManagedObjectReference) resultSet.items[0].resourceObject;
      } else {
         return null;
      }
   }

   private void moveDatastoreToStorageFolder(
         ManagedObjectReference datastoreRef, ManagedObjectReference folderRef)
         throws Exception {
      Folder folder =
            (Folder) ManagedObjectUtil.getManagedObject(folderRef);
      folder.moveInto(new ManagedObjectReference[] { datastoreRef });
   }

   private static boolean validateDatastoreIncreaseSpec(
         DatastoreIncreaseSpec spec, OperationResult opResult) {
      if (spec == null) {
         _logger.error("DatastoreIncreaseSpec: spec can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      if (spec.host == null) {
         _logger.error("DatastoreIncreaseSpec.host cannot be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidHost"));

         return false;
      }

      if (spec.disk == null) {
         _logger.error("DatastoreIncreaseSpec.disk can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      if (spec.increaseOption == null) {
         _logger.error("DatastoreIncreaseSpec.increaseOption can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      // Negative sizes are rejected as well as zero.
      if (spec.sizeToAdd <= 0) {
         _logger.error("DatastoreIncreaseSpec.sizeToAdd can't be 0.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      // Only expand and extend specs pass. This guarantees that one of the two branches in the
      // increase apply runs.
      if (!((Object) spec.increaseOption.spec instanceof VmfsDatastoreExpandSpec)
            && !((Object) spec.increaseOption.spec instanceof VmfsDatastoreExtendSpec)) {
         _logger.error("DatastoreIncreaseSpec: invalid vmfsDatastoreSpec spec.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      return true;
   }

   private static boolean validateDatastoreCreateSpec(
         DatastoreCreateSpec spec, OperationResult opResult) {
      if (spec == null) {
         _logger.error("DatastoreCreateSpec cannot be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      if (spec.host == null) {
         _logger.error("DatastoreCreateSpec.host cannot be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidHost"));

         return false;
      }

      // A storage folder reference must have the type name Folder. Other managed object types are
      // rejected.
      if (spec.storageFolder != null
            && !spec.storageFolder.getType().equals(
                  Folder.class.getSimpleName())) {
         _logger.error("Invalid DatastoreCreateSpec.storageFolder");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      // check the instance of the datastore create spec
      if (spec instanceof NfsDatastoreCreateSpec) {
         if (((NfsDatastoreCreateSpec) spec).nfsDatastoreCreateSpec == null) {
            _logger.error("DatastoreCreateSpec.nfsDatastoreCreateSpec can't be null.");
            opResult.error = StorageUtil.getFault(I18nUtil
                  .getLocalizedString("error.invalidArgument"));

            return false;
         }
      } else if (spec instanceof VmfsDatastoreCreateSpec) {
         VmfsDatastoreCreateSpec vmfsCreateSpec = (VmfsDatastoreCreateSpec) spec;
         // VMFS specs return here with the result of their own field checks.
         return validateVmfsDatastoreCreateSpec(vmfsCreateSpec, opResult);
      } else if (spec instanceof VmfsForceMountSpec) {
         if (((VmfsForceMountSpec) spec).vmfsDatastoreForceMountSpec == null) {
            _logger.error("DatastoreCreateSpec.vmfsDatastoreForceMountSpec can't be null.");
            opResult.error = StorageUtil.getFault(I18nUtil
                  .getLocalizedString("error.invalidArgument"));

            return false;
         }
      } else if (spec instanceof VmfsDatastoreResignatureSpec) {
         if (((VmfsDatastoreResignatureSpec) spec).vmfsDatastoreResignatureSpec == null) {
            _logger.error("DatastoreCreateSpec.vmfsDatastoreResignatureSpec can't be null.");
            opResult.error = StorageUtil.getFault(I18nUtil
                  .getLocalizedString("error.invalidArgument"));

            return false;
         }
      } else if (spec instanceof CreateVvolDatastoreSpec) {
         if (((CreateVvolDatastoreSpec) spec).vvolDatastoreSpec == null) {
            _logger.error("DatastoreCreateSpec.vvolDatastoreSpec can't be null.");
            opResult.error = StorageUtil.getFault(I18nUtil
                  .getLocalizedString("error.invalidArgument"));

            return false;
         }
      } else {
         _logger.error("Unsupported datastore creation type specified.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      return true;
   }

   private static boolean validateVmfsDatastoreCreateSpec(
         VmfsDatastoreCreateSpec spec, OperationResult opResult) {
      if (spec.vmfsDatastoreCreateSpec == null) {
         _logger.error("DatastoreCreateSpec.vmfsDatastoreCreateSpec can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      if (spec.disk == null) {
         _logger.error("DatastoreCreateSpec.disk can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      if (spec.createOption == null) {
         _logger.error("DatastoreCreateSpec.createOption can't be null.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      // Negative sizes are rejected as well as zero.
      if (spec.datastoreSize <= 0) {
         _logger.error("DatastoreCreateSpec.datastoreSize can't be 0.");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));

         return false;
      }

      return true;
   }

   private boolean validateUnmountAndMountSpecs(ManagedObjectReference[] hosts, 
         ManagedObjectReference datastore, OperationResult[] opResults) {

      // A null or empty host array is rejected before any datastore lookup.
      if (hosts == null || hosts.length == 0) {
         String errorText = I18nUtil
               .getLocalizedString("error.invalidHostArray");
         _logger.error(errorText);

         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return false;
      }

      if (datastore == null) {
         String errorText = I18nUtil
               .getLocalizedString("error.invalidDatastore");
         _logger.error(errorText);

         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return false;
      }

      return true;
   }
   
   private String getVmfsUuidForDatastore(ManagedObjectReference datastore,
                  OperationResult[] opResults) {
      String vmfsUuid = "";
      try {
         Datastore.Info dsInfo = 
            (Datastore.Info) QueryUtil.getProperty(_dataService, datastore, DATASTORE_INFO_PROPERTY);
         
         // make sure this is an vmfs datastore
         if ( dsInfo == null ||  !((Object) dsInfo instanceof VmfsDatastoreInfo) ) {
            String errorText = I18nUtil.getLocalizedString("error.dsIsNotVMFS");
            _logger.error(errorText);

            opResults[0] = new OperationResult();
            opResults[0].error = new MethodFault(errorText);
            return null;
         }

         vmfsUuid = ((VmfsDatastoreInfo) (Object) dsInfo).vmfs.uuid;
      } catch (Exception e) {
         _logger.error(e);
         opResults[0] = new OperationResult();
         opResults[0].error = MixedUtil.getMethodFault(e);
         return null;
      }
      
      return vmfsUuid;
   }
   
   private OperationResult[] mountOrUnmountDatastoreFromHosts(
         ManagedObjectReference[] hosts, String vmfsUuid, boolean mount,
         ManagedObjectReference datastore) {
      StorageSystem storageSystem;
      // There is one result per host, in input order, each naming the datastore as its entity. A
      // failure on one host does not stop the others.
      OperationResult[] opResults = new OperationResult[hosts.length];
      for (int i = 0; i < hosts.length; i++) {
         opResults[i] = new OperationResult();
         opResults[i].entity = datastore;
         // Perform sanity check of all hosts. This check requires retrieving
         // of hostSystem object. If this check fails ignore this hostSystem.
         if (!isHostVmfsDatastoreMountCapable(hosts[i])) {
            continue;
         }

         try {
            storageSystem = _storageDataService.getHostStorageSystem(hosts[i]);
            if (mount) {
               storageSystem.mountVmfsVolume(vmfsUuid);
            } else {
               storageSystem.unmountVmfsVolume(vmfsUuid);
               // Only unmount gets a delayed effect. Mount results carry none.
               OperationEffect opEffect = OperationEffect.newDelayedEffect();
               opResults[i].effect = opEffect;
            }

         } catch (Exception e) {
            _logger.error(e);
            opResults[i].error = MixedUtil.getMethodFault(e);
         }
      }

      return opResults;
   }
    
   private OperationResult[] moveDatastoresOutOfDsCluster(
         ManagedObjectReference[] datastoreRefs) {

      OperationResult errOpResult = null;
      OperationResult[] opResults = null;

      // bundle datastores by the parent folder of their datastore cluster;
      // one result is returned per target folder.

      try {
         DataFetchCommand fetchService =
               DataFetchCommandFactory.getDataFetchCommand(_dataService);
         Collection<MoveOutFromDsClusterQueryObject> dataQueryResults =
               fetchService.execute(MoveOutFromDsClusterQueryObject.class,
                     datastoreRefs);

         // Datastores are grouped by the parent folder of their datastore cluster. Each folder
         // maps to a two-slot array: slot 0 is the distinct clusters and slot 1 is the datastores
         // to move.
         HashMap<ManagedObjectReference, Object[]> targetDsFolderMap =
               new HashMap<ManagedObjectReference, Object[]>();
         for (MoveOutFromDsClusterQueryObject queryResult : dataQueryResults) {
            Object[] affDsClustersAndDatastores =
                  targetDsFolderMap.get(queryResult.dsClusterParentFolder);

            List<ManagedObjectReference> datastoreClusters;
            List<ManagedObjectReference> datastoreList;

            if (affDsClustersAndDatastores == null) {
               datastoreClusters = new ArrayList<ManagedObjectReference>();
               datastoreList = new ArrayList<ManagedObjectReference>();
               affDsClustersAndDatastores = new Object[] { datastoreClusters,
                     datastoreList };

               targetDsFolderMap.put(queryResult.dsClusterParentFolder,
                     affDsClustersAndDatastores);
            } else {
               datastoreClusters =
                     (List<ManagedObjectReference>) affDsClustersAndDatastores[0];
               datastoreList =
                     (List<ManagedObjectReference>) affDsClustersAndDatastores[1];
            }

            // A cluster is listed once per folder even when several of its datastores move.
            if (!datastoreClusters.contains(queryResult.dsClusterRef)) {
               datastoreClusters.add(queryResult.dsClusterRef);
            }

            datastoreList.add((ManagedObjectReference) queryResult.provider);
         }

         // There is one result per target folder, in HashMap order, not per input datastore. Each
         // folder gets a single moveInto call carrying all its datastores.
         opResults = new OperationResult[targetDsFolderMap.size()];
         int index = 0;

         for (ManagedObjectReference dsFolderRef : targetDsFolderMap.keySet()) {
            opResults[index] = new OperationResult();
            Object[] affectedDsClustersAndDatastores =
                  targetDsFolderMap.get(dsFolderRef);

            opResults[index].entity = dsFolderRef;

            ArrayList<ManagedObjectReference> dsClusterList =
                  (ArrayList<ManagedObjectReference>) affectedDsClustersAndDatastores[0];
            // The affected entities are the datastore clusters being left, not the moved
            // datastores.
            opResults[index].effect = new OperationEffect();
            opResults[index].effect.affectedEntites =
                  dsClusterList.toArray(new ManagedObjectReference[0]);

            // A failed move into one folder is recorded on that folder's result and the remaining
            // folders are still processed.
            try {
               ArrayList<ManagedObjectReference> dsList =
                     (ArrayList<ManagedObjectReference>) affectedDsClustersAndDatastores[1];
               ManagedObjectReference[] dsRefs =
                     dsList.toArray(new ManagedObjectReference[0]);

               Folder dsFolder =
                     (Folder) ManagedObjectUtil.getManagedObject(dsFolderRef);
               opResults[index].task = dsFolder.moveInto(dsRefs);
            } catch (Exception ex) {
               _logger.error(ex);
               opResults[index].error = MixedUtil.getMethodFault(ex);
            }

            index++;
         }

         return opResults;
      } catch (Exception e) {
         // If the fetch fails, the whole call yields a single error result with no entity.
         _logger.error(e);
         errOpResult = new OperationResult();
         errOpResult.error = MixedUtil.getMethodFault(e);

         return new OperationResult[] { errOpResult };
      }
   }
   
   /**
    * This returns false for a null reference, a lookup failure or a missing capability, so such
    * hosts are never mounted or unmounted.
    */
   private static boolean isHostVmfsDatastoreMountCapable(
         ManagedObjectReference hostRef) {

      if (hostRef == null) {
         return false;
      }
      
      HostSystem host = null;
      try {
         // A host that cannot be loaded counts as not capable.
         host =
               (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      } catch (Exception e) {
         _logger.error(e);
         return false;
      }
      
      Capability hostCapability = host.getCapability();
      if (hostCapability != null) {
         return hostCapability.vmfsDatastoreMountCapable;
      } else {
         return false;
      }
   }

   private static ManagedObjectReference addNewExtentToDatastore(
         DatastoreSystem datastoreSystem, StorageSystem storageSystem,
         ManagedObjectReference datastore, DatastoreIncreaseSpec spec)
         throws Exception {
      VmfsDatastoreExtendSpec extendSpec =
            (VmfsDatastoreExtendSpec) (Object) spec.increaseOption.spec;

      // This must run before computeDiskPartitionInfo, because it rewrites
      // increaseOption.info.layout in place, and that layout is the input below. A false return
      // (unknown info type or unmatched block range) aborts the increase.
      if (!updateOptionLayout(spec.increaseOption, spec.sizeToAdd,
            spec.increaseOption.spec)) {
         throw new Exception(I18nUtil.getLocalizedString("error.failedToComputeNewDiskLayout"));
      }

      // calculate the new partition
      String format = null;
      // An empty format string is passed as null, the same as no format.
      if (extendSpec.partition.partitionFormat != null
            && !extendSpec.partition.partitionFormat.isEmpty()) {
         format = extendSpec.partition.partitionFormat;
      }

      DiskPartitionInfo newDiskPartition =
            storageSystem.computeDiskPartitionInfo(
                  spec.disk.disk.devicePath,
                  spec.increaseOption.info.layout,
                  format);

      // replace the old partition
      extendSpec.partition = newDiskPartition.spec;

      // create a hashtable from the block-range array
      Hashtable<Integer, ScsiDisk.Partition> partitionIndexToScsiPartitionMap =
            new Hashtable<Integer, ScsiDisk.Partition>();
      // The map is keyed by the partition numbers the spec's extents had before recomputation. Its
      // values are the spec's own Partition objects, so rewriting them below updates
      // extendSpec.extent in place. Keys never change, so later lookups by an original number
      // still hit. If two extents share a number, the later one replaces the earlier in the map.
      if (extendSpec.extent != null) {
         for (ScsiDisk.Partition extentPartition : extendSpec.extent) {
            partitionIndexToScsiPartitionMap.put(extentPartition.partition,
                  extentPartition);
         }
      }

      // Align the partition-ids with the block-ranges in the layout.
      // Update the spec's extent based on that.

      // Make a list of all block ranges which represent partition-id's.
      DiskPartitionInfo.BlockRange[] originalExtentBlockRanges =
            StorageUtil.getOptionInfoExtents(spec.increaseOption.info);

      // For each partition-id, find it's new block range.
      for (DiskPartitionInfo.BlockRange originalExtentBlockRange :
      originalExtentBlockRanges) {
         DiskPartitionInfo.BlockRange newBlockRange = null;
         for (DiskPartitionInfo.BlockRange blockRange :
               newDiskPartition.layout.partition) {
            // here block-ranges are compared and not partitions
            // because a block-range could not have a partition-id , thus being
            // free space.
            if (blockRange.start.block == originalExtentBlockRange.start.block) {
               newBlockRange = blockRange;
               break;
            }
         }

         // if the new block range is not found, throw error
         if (newBlockRange == null) {
            _logger.error("addNewExtentToDatastore: failed to match the original block range with a new one!");
            throw new Exception(I18nUtil.getLocalizedString("error.failedToComputeNewDiskLayout"));
         }

         // the partition may be missing from the spec's extents
         ScsiDisk.Partition partitionMap =
               partitionIndexToScsiPartitionMap.get(originalExtentBlockRange.partition);
         if (partitionMap != null) {
            // update the new partition-id in place
            partitionMap.partition = newBlockRange.partition;
         }
      }

      return datastoreSystem.extendVmfsDatastore(datastore, extendSpec);
   }

   private static ManagedObjectReference expandDatastoreExtent(
         DatastoreSystem datastoreSystem, StorageSystem storageSystem,
         ManagedObjectReference datastore, DatastoreIncreaseSpec spec)
         throws Exception {
      VmfsDatastoreExpandSpec expandSpec =
            (VmfsDatastoreExpandSpec) (Object) spec.increaseOption.spec;
      VmfsDatastoreOption.SingleExtentInfo info =
            (VmfsDatastoreOption.SingleExtentInfo) (Object) spec.increaseOption.info;

      // Calculate the block range of the new extent
      long availableBlocks =
            StorageUtil.getNumberOfBlocks(info.vmfsExtent);
      long originalExtentSize =
            getOriginalExtentSize(storageSystem, spec, expandSpec);
      // The target size is the original extent size plus the requested growth, in the same unit as
      // sizeToAdd. For example, 1000 plus 500 gives 1500. The size is then converted to blocks and
      // capped against the blocks available in info.vmfsExtent.
      long newExtentSize = originalExtentSize + spec.sizeToAdd;
      long numberOfBlocks =
            StorageUtil.getNumberOfBlocksForDatastore(newExtentSize,
                  info.vmfsExtent.start.blockSize, availableBlocks);

      // This changes info.vmfsExtent in place, and that range is the input to
      // computeDiskPartitionInfoForResize below.
      info.vmfsExtent.end.block =
            StorageUtil.getEndBlockAddress(info.vmfsExtent.start.block,
                  numberOfBlocks);

      // calculate the new partition
      String format = null;
      if (expandSpec.partition.partitionFormat != null
            && !expandSpec.partition.partitionFormat.isEmpty()) {
         format = expandSpec.partition.partitionFormat;
      }

      DiskPartitionInfo newDiskInfo =
            storageSystem.computeDiskPartitionInfoForResize(
                  expandSpec.extent, info.vmfsExtent, format);

      // replace the old partition
      expandSpec.partition = newDiskInfo.spec;

      return datastoreSystem.expandVmfsDatastore(datastore, expandSpec);
   }

   private static long getOriginalExtentSize(StorageSystem storageSystem,
         DatastoreIncreaseSpec spec, VmfsDatastoreExpandSpec expandSpec)
         throws Exception {
      // retrieve the original partiton-info from the host.

      DiskPartitionInfo[] diskPartitionInfos =
            storageSystem.retrieveDiskPartitionInfo(new String[] { spec.disk.disk.devicePath });

      // One device path was requested, so exactly one partition info is expected. Anything else
      // aborts the expand.
      if (diskPartitionInfos == null || diskPartitionInfos.length != 1) {
         _logger.error("getOriginalExtentSize: Failed to retrieve original DiskPartitionInfo.");
         throw new Exception(I18nUtil.getLocalizedString("error.failedToComputeNewDiskLayout"));
      }

      DiskPartitionInfo originalDiskPartitionInfo = diskPartitionInfos[0];

      // Find the extent's block range in the new layout, then the original
      // block range with the same start block.

      DiskPartitionInfo.BlockRange newBlockRange =
            StorageUtil.findBlockRange(expandSpec.extent.partition,
                  spec.increaseOption.info.layout.partition);

      DiskPartitionInfo.BlockRange originalBlockRange = null;
      // The range is matched by start block against the disk's current layout. The size of that
      // range is the extent's size before the expand.
      for (DiskPartitionInfo.BlockRange range : originalDiskPartitionInfo.layout.partition) {
         if (range.start.block == newBlockRange.start.block) {
            originalBlockRange = range;
            break;
         }
      }

      // if the original block range is not found, throw error
      if (originalBlockRange == null) {
         _logger.error("getOriginalExtentSize: Failed to find disk's original block range.");
         throw new Exception(I18nUtil.getLocalizedString("error.failedToComputeNewDiskLayout"));
      }

      return StorageUtil.getSizeOfBlockRange(originalBlockRange);
   }

   private ManagedObjectReference addVmfsDatastore(VmfsDatastoreCreateSpec spec)
         throws Exception {
      // Same ordering as for extend: the option layout is resized first, then handed to
      // computeDiskPartitionInfo.
      if (!updateOptionLayout(spec.createOption, spec.datastoreSize,
            spec.vmfsDatastoreCreateSpec)) {
         throw new Exception(I18nUtil.getLocalizedString("error.failedToComputeNewDiskLayout"));
      }
      
      // calculate the new partition
      StorageSystem storageSystem = 
            _storageDataService.getHostStorageSystem(spec.host);
      if (storageSystem == null) {
         _logger.error(
               "expandDatastoreExtent: Failed to retrieve host's storageSystem.");
         throw new Exception(I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      String format = null;
      if (spec.vmfsDatastoreCreateSpec.partition.partitionFormat != null 
            && !spec.vmfsDatastoreCreateSpec.partition.partitionFormat.isEmpty()) {
         format = spec.vmfsDatastoreCreateSpec.partition.partitionFormat; 
      } 
      DiskPartitionInfo newDiskPartition = 
            storageSystem.computeDiskPartitionInfo(
                  spec.disk.disk.devicePath, 
                  spec.createOption.info.layout, 
                  format); 
      // replace the old partition
      spec.vmfsDatastoreCreateSpec.partition = newDiskPartition.spec;
      
      // create a hastable from the block-range array
      Hashtable<Integer, ScsiDisk.Partition> partitionIndexToScsiPartitionMap = 
            new Hashtable<Integer, ScsiDisk.Partition>();
      // Same in-place remapping as in addNewExtentToDatastore: the map values are the create
      // spec's own extent objects.
      if(spec.vmfsDatastoreCreateSpec.extent != null) {
         for (ScsiDisk.Partition extentPartition: spec.vmfsDatastoreCreateSpec.extent) {
            partitionIndexToScsiPartitionMap.put(extentPartition.partition, extentPartition);
         }
      }
      
      // Align the partition-ids with the block-ranges in the layout.
      // Update the spec's extent based on that.
      
      // Make a list of all block ranges which represent partition-id's.
      DiskPartitionInfo.BlockRange[] originalExtentBlockRanges = 
            StorageUtil.getOptionInfoExtents(spec.createOption.info);

      // For each partition-id, find it's new block range.
      DiskPartitionInfo.BlockRange newBlockRange;
      boolean isHeadExtent = true;
      for (DiskPartitionInfo.BlockRange originalExtentBlockRange: originalExtentBlockRanges) {
         newBlockRange = null;
         for (DiskPartitionInfo.BlockRange blockRange: newDiskPartition.layout.partition) {
            // here block-ranges are compared and not partitions
            // because a block-range could not have a partition-id , thus being 
            // free space.
            if (blockRange.start.block == originalExtentBlockRange.start.block) {
                  newBlockRange = blockRange;
                  break;
            }
         }
         // if the new block range is not found, throw error
         if(newBlockRange == null) {
            _logger.error("createVmfsDatastore: failed to match the original blockrange with a new one!");
            throw new Exception(I18nUtil.getLocalizedString("error.failedToComputeNewDiskLayout"));
         }
         
         // the partition may be missing from the spec's extents
         ScsiDisk.Partition partitionMap = 
               partitionIndexToScsiPartitionMap.get(originalExtentBlockRange.partition);
         if (partitionMap != null) {
            // update the new partition-id in place
            partitionMap.partition = newBlockRange.partition;
         }
        
         // Only the first range from getOptionInfoExtents is treated as the head extent. Its new
         // partition number is also written into vmfs.extent.partition so that it matches the
         // recomputed table.
         if(isHeadExtent) {
            isHeadExtent = false;
            // if this range is for the head extent we need to update the vmfs.extent.partition.
            spec.vmfsDatastoreCreateSpec.vmfs.extent.partition = newBlockRange.partition;
         }
      }
      
      // Create the datastore with the updated spec.
      return _storageDataService
            .getHostDatastoreSystem(spec.host).createVmfsDatastore(spec.vmfsDatastoreCreateSpec);
   }

   /**
    * Set the datastore size for all its extents in their respective block ranges
    * in the partition table.
    */
   private static boolean updateOptionLayout(VmfsDatastoreOption option,
         long datastoreSize, VmfsDatastoreSpec spec) {
      // The option info decides the sizing strategy. Any other info type returns false, and
      // callers turn that into failedToComputeNewDiskLayout.
      if ((Object) option.info instanceof VmfsDatastoreOption.SingleExtentInfo) {
         VmfsDatastoreOption.SingleExtentInfo
               singleExtentInfo =
               (VmfsDatastoreOption.SingleExtentInfo) (Object) option.info;
         return updateSingleExtentInfoLayout(singleExtentInfo, datastoreSize);
      } else if ((Object) option.info instanceof VmfsDatastoreOption.MultipleExtentInfo) {
         VmfsDatastoreOption.MultipleExtentInfo
               multiExtentInfo =
               (VmfsDatastoreOption.MultipleExtentInfo) (Object) option.info;
         return updateMultipleExtentInfoLayout(multiExtentInfo, datastoreSize, spec);
      } else {
         return false;
      }
   }

   /**
    * Update the block range of a SingleExtentInfo.
    * Calculate the number of blocks for the new datastore size and
    * set the end of the extent's block range accordingly.
    */
   private static boolean updateSingleExtentInfoLayout(
         VmfsDatastoreOption.SingleExtentInfo info, long datastoreSize) {      
      // The extent's range is looked up in the layout by partition number. If it is not there,
      // nothing is changed and false is returned.
      DiskPartitionInfo.BlockRange extentBlockRange =
            StorageUtil.findBlockRange(
                  info.vmfsExtent.partition.intValue(),
                  info.layout.partition);

      if (extentBlockRange == null) {
         _logger.error("updateSingelExtentInfoLayout: failed to find the block range!");
         return false;
      }

      long availableBlocks =
            StorageUtil.getNumberOfBlocks(extentBlockRange);
      long numberOfBlocks =
            StorageUtil.getNumberOfBlocksForDatastore(
                  datastoreSize, info.vmfsExtent.start.blockSize,
                  availableBlocks);

      long endBlockAddress =
            StorageUtil.getEndBlockAddress(extentBlockRange.start.block,
                  numberOfBlocks);

      // The layout range object is shared with info.layout, so the option's layout is resized in
      // place.
      extentBlockRange.end.block = endBlockAddress;
      return true;
   }

   /**
    * Update the BlockRanges of a MultipleExtentInfo.
    * Calculate the number of blocks for the new datastore size.
    * Iterate over the extent block ranges and build a new layout from them
    */
   private static boolean updateMultipleExtentInfoLayout(
         VmfsDatastoreOption.MultipleExtentInfo info,
         long datastoreSize, VmfsDatastoreSpec datastoreSpec) {

      DiskPartitionInfo.BlockRange[] extents =
            info.vmfsExtent;

      // An empty extent list makes updateOptionLayout return false, and the caller then throws
      // failedToComputeNewDiskLayout.
      if (extents.length == 0) {
         _logger.error("updateMultipleExtentInfoLayout: invalid number of Vmfs Extents!");
         return false;
      }

      int extentIndex;
      long availableBlocks =
            getNumberOfAvailableBlocks(extents);
      long numberOfBlocks =
            StorageUtil.getNumberOfBlocksForDatastore(datastoreSize,
                  extents[0].start.blockSize,
                  availableBlocks);

      // Walk the extents in order, consuming numberOfBlocks extent by extent. Only the extent
      // where the remainder fits gets its layout end block moved. For example, with extent spans
      // 100, 200 and 300 and numberOfBlocks 250, the first extent takes 100 and leaves 150. The
      // second extent's span of 200 is at least 150, so its layout end is set from its start plus
      // 150, and the loop stops with extentIndex 2. If the blocks are never used up, every extent
      // is kept and no end block changes.
      for (extentIndex = 0; numberOfBlocks > 0 && extentIndex < extents.length; ++extentIndex) {
         DiskPartitionInfo.BlockRange blockRange =
               extents[extentIndex];
         long span = StorageUtil.getNumberOfBlocks(blockRange);
         if (span >= numberOfBlocks) {
            // last extent. Adjust it to the new size
            DiskPartitionInfo.BlockRange layoutBlockRange =
                  StorageUtil.findBlockRange(blockRange.partition.intValue(), info.layout.partition);

            if (layoutBlockRange == null) {
               _logger.error("updateMultipleExtentInfoLayout: failed to find layout block range!");
               return false;
            }

            long endBlockAddress =
                  StorageUtil.getEndBlockAddress(layoutBlockRange.start.block,
                        numberOfBlocks);
            layoutBlockRange.end.block = endBlockAddress;
            numberOfBlocks = 0;
         } else {
            numberOfBlocks -= span;
         }
      }

      ArrayList<DiskPartitionInfo.BlockRange> filteredBlockRanges =
            new ArrayList<DiskPartitionInfo.BlockRange>();
      int i;
      // Rebuild the layout without the ranges of extents at index extentIndex and beyond.
      // Continuing the example, only the third extent's partition is dropped. Ranges with a null
      // partition are free space and are always kept.
      for (DiskPartitionInfo.BlockRange blockRangeToFilter : info.layout.partition) {
         // filter out the layout block ranges of the extents that are no longer used
         boolean filterOut = false;
         if(blockRangeToFilter.partition != null) {
            for (i = extentIndex; i < info.vmfsExtent.length; i++) {
               if(info.vmfsExtent[i].partition != null && 
                     blockRangeToFilter.partition.equals(info.vmfsExtent[i].partition)) {
                  filterOut = true;
                  break;
               }
            }
         }

         if (!filterOut) {
            filteredBlockRanges.add(blockRangeToFilter);
         }
      }

      info.layout.
            partition = filteredBlockRanges.toArray(new DiskPartitionInfo.BlockRange[0]);
      // Keep only the extents that were consumed, which is the first extentIndex entries (two in
      // the example).
      info.vmfsExtent = Arrays.copyOf(extents, extentIndex, DiskPartitionInfo.BlockRange[].class);

      // Also trim the extents of the datastoreSpec to the used ones.
      if (datastoreSpec instanceof com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec) {
         // The fully qualified name is needed because the imported VmfsDatastoreCreateSpec is the
         // client-side type with the same simple name.
         com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec createSpec = 
               (com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec) datastoreSpec;
         if(createSpec.extent != null && (extentIndex - 1) < createSpec.extent.length) {
            createSpec.extent = Arrays.copyOf(createSpec.extent, extentIndex - 1, ScsiDisk.Partition[].class);
         }
      } else if ((Object) datastoreSpec instanceof VmfsDatastoreExtendSpec) {
         VmfsDatastoreExtendSpec extendSpec = (VmfsDatastoreExtendSpec) (Object) datastoreSpec;
         if(extendSpec.extent != null && extentIndex < extendSpec.extent.length) {
            extendSpec.extent = Arrays.copyOf(extendSpec.extent, extentIndex, ScsiDisk.Partition[].class);
         }    
      }
      return true;
   }

   /**
    * Returns the total number of blocks in the given block ranges.
    */
   private static long getNumberOfAvailableBlocks(
         DiskPartitionInfo.BlockRange[] extents) {
      // This sums the spans of all extents. For example, 100, 200 and 300 blocks give 600
      // available blocks.
      long availableBlocks = 0;
      for (DiskPartitionInfo.BlockRange blockRange : extents) {
         availableBlocks += StorageUtil.getNumberOfBlocks(blockRange);
      }

      return availableBlocks;
   }


   /**
    * HELPER METHOD for config IORM and scheduling the task to occur later
    */
   private ManagedObjectReference createScheduleTaskForConfigureSIOC(
         final ManagedObjectReference dsRef, final IORMConfigSpec spec, 
         final ScheduledTaskSpec scheduleSpec) throws Exception {
      ServiceInstanceContent serviceContent = 
            StorageUtil.getServiceInstanceContent(dsRef);
      ManagedObjectReference storageManagerRef = 
            serviceContent.getStorageResourceManager();

      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = 
            createConfigureSiocScheduledTaskSpec(dsRef, spec, scheduleSpec);

      // The scheduled task is created on the storage resource manager, which is the object the
      // ConfigureDatastoreIORM_Task action is invoked on.
      return SchedulingUtil.createVcScheduledTaskForObject(
            _dataService, storageManagerRef, vcTaskSpec);
   }

   /**
    * HELPER METHOD for config IORM and scheduling the task to occur later
    */
   private ManagedObjectReference editScheduleTaskForConfigureSIOC(
         final ManagedObjectReference dsRef, final IORMConfigSpec spec, 
         final ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = 
            createConfigureSiocScheduledTaskSpec(dsRef, spec, scheduleSpec);

      // When editing, the task to update is identified through scheduleSpec, not through dsRef.
      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   /**
    * HELPER METHOD for config IORM and scheduling the task to occur later
    */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec
         createConfigureSiocScheduledTaskSpec(
               final ManagedObjectReference dsRef, final IORMConfigSpec spec, 
               final ScheduledTaskSpec scheduleSpec) {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);

      // The action's arguments are ordered datastore first, then the IORM spec.
      vcTaskSpec.action = SchedulingUtil.newMethodAction(
            "ConfigureDatastoreIORM_Task", new Object[] { dsRef, spec });

      return vcTaskSpec;
   }
}
