/*
 * Turns storage requests from the client's mutation framework into calls on a host's
 * storage-related managed objects. There is one public apply, add, remove or validate method per
 * spec type, and each returns an OperationResult carrying the affected entity, any fault, and
 * sometimes a task or a delayed effect. Most methods look up the host's StorageSystem,
 * DatastoreSystem, FirewallSystem, VFlashManager or a similar object through StorageDataService,
 * issue one or two calls, and convert any exception into a MethodFault instead of throwing it.
 * Datastore removal reads datastore properties through DataService and sends each host through
 * removeInternal. Multi-host rescans fan out to the shared thread pool, and calls that return
 * tasks are handed to TaskMonitor.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.ResourceInUse;
import com.vmware.vim.binding.vim.host.CacheConfigurationManager;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DiagnosticPartition;
import com.vmware.vim.binding.vim.host.DiagnosticSystem;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.NasDatastoreInfo;
import com.vmware.vim.binding.vim.host.NetCapabilities;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.Ruleset;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.VFlashManager;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.storage.DatastoreRemovalSpec;
import com.vmware.vsphere.client.storage.DiagnosticPartitionCreateSpec;
import com.vmware.vsphere.client.storage.FormatHostDiskSpec;
import com.vmware.vsphere.client.storage.HppMultipathLunPolicySpec;
import com.vmware.vsphere.client.storage.LightDiskLedSpec;
import com.vmware.vsphere.client.storage.MultipathLunPolicySpec;
import com.vmware.vsphere.client.storage.NfsClearCredentialsSpec;
import com.vmware.vsphere.client.storage.NfsDatastoreRemovalSpec;
import com.vmware.vsphere.client.storage.NfsEditCredentialsSpec;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.StorageSystemRefreshSpec;
import com.vmware.vsphere.client.storage.TagDiskAsLocalSpec;
import com.vmware.vsphere.client.storage.TagDiskAsSsdSpec;
import com.vmware.vsphere.client.storage.VFlashAddSpec;
import com.vmware.vsphere.client.storage.VFlashRemovalSpec;
import com.vmware.vsphere.client.storage.adapters.FcoeStorageAdapterCreationSpec;
import com.vmware.vsphere.client.storage.adapters.FcoeStorageAdapterRemovalSpec;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterActivationSpec;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterAuthenticationUpdateSpec;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterIpConfigurationUpdateSpec;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterSendTargetsSpec;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterSettingsUpdateSpec;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterStaticTargetsSpec;
import com.vmware.vsphere.client.storage.adapters.PortGroupType;
import com.vmware.vsphere.client.storage.adapters.ScsiLunDisplayNameUpdateSpec;
import com.vmware.vsphere.client.storage.adapters.SoftwareIScsiActivationValidationResult;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterRescanSpec;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceMountSpec;
import com.vmware.vsphere.client.storage.adapters.StorageDevicePerenniallyReservedSpec;
import com.vmware.vsphere.client.storage.adapters.StoragePathEnableSpec;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vsphere.client.storage.util.StorageUtil;
import com.vmware.vsphere.client.storage.vvol.RemoveVvolDatastoreSpec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The only state is the four final collaborators set in the constructor. Every public method names
 * its target host or datastore by ManagedObjectReference. Most of them report failure in the error
 * field of the returned result rather than throwing, so callers must inspect that field to learn
 * whether anything went wrong.
 */
public class StorageMutationProvider implements MutationProvider {
   /** Resource bundle name for the plugin **/
   static private final String RESOURCE_BUNDLE_NAME = "StorageService";

   private static final Log _logger =
      LogFactory.getLog(StorageMutationProvider.class);

   // Constants
   private static final String INFO_PROP = "info";
   /**
    * Queried together with INFO_PROP in remove(DatastoreRemovalSpec). The reply is not assumed to
    * keep request order, so the two entries are told apart by propertyName.
    */
   private static final String HOST_MOUNT_PROP = "hostMount";
   /**
    * Key of the host firewall ruleset that is toggled together with software iSCSI activation. It
    * is matched by exact, case-sensitive equality against each ruleset key.
    */
   private static final String SW_ISCSI_RULE_KEY = "iSCSI";

   // Fields
   private final DataService _dataService;
   /**
    * Tracks tasks returned by host calls. monitorTask returns the TaskInfo whose error field is
    * then checked, and monitorTasks takes the whole list collected by the disk tagging loops.
    */
   private final TaskMonitor _taskMonitor;
   /**
    * Resolves a host reference to its storage-related managed objects and info: storage system,
    * datastore system, firewall, diagnostic system, cache manager and device info.
    */
   private final StorageDataService _storageDataService;
   /**
    * Pool that runs the per-host rescans in applyOnMultiEntity. It is supplied from outside, and
    * nothing in this class shuts it down.
    */
   private final ThreadPoolExecutor _threadPoolExecutor;

   // Constructors
   public StorageMutationProvider(DataService dataService,
         TaskMonitor taskMonitor,
         StorageDataService storageDataService,
         ThreadPoolExecutor threadPoolExecutor) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _storageDataService = storageDataService;
      _threadPoolExecutor = threadPoolExecutor;
   }

   /**
    * Both multi-entity entry points for NfsDatastoreRemovalSpec delegate to the same unmount path,
    * so remove and apply on several hosts behave the same way.
    */
   public OperationResult[] removeOnMultiEntity(ManagedObjectReference[] contextObjects,
                                                NfsDatastoreRemovalSpec value) {
       return unmountDatastore(contextObjects, value);
   }

   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] contextObjects,
                                               NfsDatastoreRemovalSpec value) {
       return unmountDatastore(contextObjects, value);
   }

   /**
    * Single-host convenience method. Every return path of unmountDatastore yields at least one
    * element: the error paths build a one-element array, and success builds one per host, which
    * here is one. That makes index 0 always present.
    */
   public OperationResult remove(ManagedObjectReference contextObject,
                                 NfsDatastoreRemovalSpec spec) {
       ManagedObjectReference[] contextObjects = { contextObject };
       OperationResult[] opResults = removeOnMultiEntity(contextObjects, spec);

       return opResults[0];
   }

   /**
    * Gets the operation result by un mounting the datastore from the hosts.
    */
   private OperationResult[] unmountDatastore(ManagedObjectReference[] hosts, NfsDatastoreRemovalSpec spec) {
      // Every error path returns this one-element array. Only after all checks pass is it replaced
      // by an array with one result per host.
      OperationResult[] opResults = new OperationResult[1];

      String errorText;

      // A null or empty host list and a missing spec or datastore are rejected before any server
      // query. Each rejection yields a single result with a localized MethodFault and no entity.
      if(hosts == null || hosts.length == 0) {
         errorText = getLocalizedString("error.invalidHostArray");
         _logger.error(errorText);

         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);
         return opResults;
      } else if (spec == null || spec.datastoreToRemove == null) {
         errorText = getLocalizedString("error.datastoreRemoveSpecInvalid");
         _logger.error(errorText);

         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);

         return opResults;
      }

      Datastore.Info dsInfo = null;
      try {
         // Only the datastore's info property is fetched. Its runtime class decides below whether
         // this path may proceed.
         dsInfo = (Datastore.Info)QueryUtil.getProperty(_dataService, spec.datastoreToRemove, INFO_PROP);
      } catch (Exception e) {
         _logger.error(e);

         opResults[0] = new OperationResult();
         opResults[0].error = MixedUtil.getMethodFault(e);

         return opResults;
      }

      // The NFS unmount path only accepts NasDatastoreInfo. A null info fails the instanceof test
      // too, so both cases return the dsIsNotNAS error with no host being contacted.
      if (dsInfo == null || !(dsInfo instanceof NasDatastoreInfo)) {
         errorText = getLocalizedString("error.dsIsNotNAS");
         _logger.error(errorText);

         opResults[0] = new OperationResult();
         opResults[0].error = new MethodFault(errorText);

         return opResults;
      }

      // There is one result per host, in host order, and only the first result carries the
      // datastore as its entity. Each host is attempted even after earlier failures. For example,
      // hosts [h1, h2, h3] with h2 failing give results whose error is set only at index 1.
      opResults = new OperationResult[hosts.length];
      for (int i=0; i< hosts.length; i++) {
         opResults[i] = new OperationResult();
         opResults[i].entity = (i==0) ? spec.datastoreToRemove : null;
         try {
            // Removes the datastore on this one host through removeInternal. A thrown exception is
            // recorded on this host's result, and the loop carries on with the next host.
            removeInternal(spec.datastoreToRemove, dsInfo, hosts[i]);
         } catch (Exception e) {
            _logger.error(e);
            opResults[i].error = MixedUtil.getMethodFault(e);
         }
      }
      return opResults;
   }

   /**
    * Removes or unmounts a datastore according to its type. A force-mounted VMFS volume is
    * unmounted from every mounting host. Any other non-NAS datastore is removed once, through the
    * first connected host. An NFS datastore is removed from the selected host or from every
    * connected host. The entity is always the datastore, and errors are returned rather than
    * thrown.
    */
   public OperationResult remove(ManagedObjectReference contextObject,
                                 DatastoreRemovalSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      try {
         // Resolving the managed object first fails fast, with a localized message, when the
         // reference no longer maps to a datastore.
         Datastore ds = (Datastore) ManagedObjectUtil.getManagedObject(contextObject);
         if (ds == null) {
            String errorMessage = getLocalizedString("error.invalidDatastore");
            throw new IllegalArgumentException(errorMessage);
         }

         // Fetch all needed properties together with a single call to QDS
         PropertyValue[] dsProps = QueryUtil.getProperties(_dataService, contextObject,
               new String[] { INFO_PROP, HOST_MOUNT_PROP });

         Datastore.HostMount[] hostMounts = null;
         Datastore.Info dsInfo = null;
         // Both properties must be present. A missing one is reported as failure to retrieve
         // datastore info, and the datastore's server GUID is logged for diagnosis.
         if (dsProps == null || dsProps[0] == null || dsProps[1] == null) {
            _logger.error("Could not retrieve info and/or hostMount for datastore: [" +
                  contextObject.getServerGuid() + "]");
            String errorMessage = getLocalizedString("error.failedToRetrieveDatastoreInfo");
            throw new IllegalArgumentException(errorMessage);
         } else {
            //Avoid the assumption that order of properties is preserved in the response object
            if (INFO_PROP.equals(dsProps[0].propertyName)) {
               // If the first entry is info, the second is taken as hostMount, and the other way
               // round. For example, a reply of [hostMount, info] sends index 1 to dsInfo and
               // index 0 to hostMounts.
               dsInfo = (Datastore.Info) dsProps[0].value;
               hostMounts =(Datastore.HostMount[]) dsProps[1].value;
            } else {
               dsInfo = (Datastore.Info) dsProps[1].value;
               hostMounts =(Datastore.HostMount[]) dsProps[0].value;
            }
         }
         // A force-mounted VMFS volume is unmounted host by host, using each HostMount key as the
         // host reference, and null entries are skipped. The first failing host throws to the
         // outer catch, so hosts later in the array are not attempted.
         if (StorageUtil.isForceMountedVMFSDatastore(dsInfo)) {
            for (Datastore.HostMount hostMount : hostMounts) {
               if (hostMount != null) {
                  removeInternal(contextObject, dsInfo, hostMount.key);
               }
            }
         } else if (dsInfo instanceof NasDatastoreInfo == false) {
            // An empty mount list leaves no host to act through, so it is rejected with the same
            // message as the no-connected-host case.
            if (hostMounts == null || hostMounts.length == 0) {
               String errorMessage = getLocalizedString("error.invalidHostMount");
               throw new IllegalArgumentException(errorMessage);
            }

            // Remove the datastore through the first connected host
            Boolean foundValidHost = false;
            // This branch issues a single removeDatastore call, through the first mount whose host
            // reports connected. Null mounts and disconnected hosts are skipped rather than
            // failing, and break stops the loop after the first success.
            for (Datastore.HostMount hostMount : hostMounts) {
               if (hostMount != null && isHostConnected(hostMount.key)) {
                  foundValidHost = true;
                  removeInternal(contextObject, dsInfo, hostMount.key);
                  break;
               }
            }

            // Reached when every mount was null or sat on a disconnected host.
            if (!foundValidHost) {
               String errorMessage = getLocalizedString("error.invalidHostMount");
               throw new IllegalArgumentException(errorMessage);
            }
         } else {
            // NFS branch. The spec records where the user started the action, and
            // selectedContextObject must be non-null at this point.
            ManagedObjectReference selectedCtxObject = spec.selectedContextObject;
            // The type is compared with the simple class name "HostSystem". A host selection
            // therefore unmounts the datastore only from that host, and any other selection
            // unmounts it from every connected host.
            if(selectedCtxObject.getType().equals(HostSystem.class.getSimpleName())) {
               removeInternal(contextObject, dsInfo, selectedCtxObject);
            } else {
               // Iterate through the connected hosts to unmount the datastore
               PropertyValue[] hostsProps = QueryUtil.getPropertiesForRelatedObjects(_dataService, contextObject,
                     "hostKey", "HostSystem", new String[] { "runtime.connectionState" } );
               // Created lazily, so a null list after the loop means every connected host
               // succeeded.
               List<Exception> exceptions = null;
               // Each PropertyValue carries a host's connection state as its value and the host
               // reference as its resourceObject. Hosts that are not connected are skipped without
               // an error.
               for (PropertyValue hostProp : hostsProps) {
                  HostSystem.ConnectionState hostConnectionState =
                     (HostSystem.ConnectionState)hostProp.value;
                  if (hostConnectionState.equals(HostSystem.ConnectionState.connected)) {
                     try {
                        removeInternal(contextObject, dsInfo, (ManagedObjectReference)hostProp.resourceObject);
                     } catch (Exception ex) {
                        if (exceptions == null) {
                           exceptions = new ArrayList<Exception>();
                        }
                        // Failures are collected instead of aborting, so the remaining connected
                        // hosts are still unmounted.
                        exceptions.add(MixedUtil.getMethodFault(ex));
                     }
                  }
               }
               if (exceptions != null) {
                  // All per-host faults are folded into one composite error on the single result.
                  // For example, 2 failures out of 5 hosts give one composite error that wraps
                  // both faults.
                  opResult.error = MixedUtil.constructCompositeException(exceptions);
               }
            }
         }
      } catch (Exception exception) {
         // Every exception thrown above, including the IllegalArgumentExceptions carrying
         // localized messages, becomes a MethodFault on the result.
         opResult.error = MixedUtil.getMethodFault(exception);
      }
      return opResult;
   }

   /**
    * Removes spec.datastore through the context host's DatastoreSystem. Null arguments throw from
    * Validate before the try block instead of coming back as a fault. On success the entity is the
    * datastore, and the effect lists the host as the affected entity.
    */
   public OperationResult remove(ManagedObjectReference contextObject,
         RemoveVvolDatastoreSpec spec) {
      Validate.notNull(contextObject);
      Validate.notNull(spec);

      OperationResult result = new OperationResult();
      try {
         DatastoreSystem datastoreSystem = _storageDataService.getHostDatastoreSystem(contextObject);
         datastoreSystem.removeDatastore(spec.datastore);

         result.entity = spec.datastore;

         OperationEffect effect = new OperationEffect();
         effect.affectedEntites = new Object[]{ contextObject };
         result.effect = effect;
      } catch (Exception exception) {
         result.error = MixedUtil.getMethodFault(exception);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                NfsClearCredentialsSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      try {
         // Clears the NFS user configured on the host through its StorageSystem. The result
         // carries only the host and any fault.
         StorageSystem hostStorageSystem =  _storageDataService
            .getHostStorageSystem(contextObject);
         hostStorageSystem.clearNFSUser();
      } catch(Exception e) {
         _logger.error("Exception while clearining the host's nfs kerberos credentials!", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                NfsEditCredentialsSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      try {
         // An empty or null userName changes only the password of the user already set. A
         // non-empty userName sets both the user and the password.
         if (StringUtils.isEmpty(value.userName)) {
            _storageDataService
               .getHostStorageSystem(contextObject)
               .changeNFSUserPassword(value.password);
         } else {
            _storageDataService
               .getHostStorageSystem(contextObject)
               .setNFSUser(value.userName,value.password);
         }
      } catch(Exception e) {
         _logger.error("Exception while editting the host's nfs kerberos credentials!", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                StorageDeviceMountSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // mount=true attaches the LUN identified by lunUuid, and false detaches it. No task or
         // effect is reported.
         if (value.mount) {
            storageSystem.attachScsiLun(value.lunUuid);
         } else {
            storageSystem.detachScsiLun(value.lunUuid);
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during ScsiLunDisplayNameUpdate:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                TagDiskAsSsdSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      // The effect is set before any work, so the delayed effect is reported even when an error
      // follows.
      opResult.effect = OperationEffect.newDelayedEffect();

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // Mark each disk separately and collect the resulting tasks
         List<ManagedObjectReference> taskList = new ArrayList<ManagedObjectReference>();
         // Each UUID is tagged in turn. A failure on one disk is recorded and the loop continues,
         // so later disks are still tagged. A null diskUUID array skips both tagging and
         // monitoring.
         if (null != value.diskUUID) {
            for (String diskUuid : value.diskUUID) {
               try {
                  if (value.isSSD) {
                     taskList.add(storageSystem.markAsSsd(diskUuid));
                  } else {
                     taskList.add(storageSystem.markAsNonSsd(diskUuid));
                  }
               } catch (Exception e) {
                  // The raw exception is stored here, not a MethodFault, and a later failing disk
                  // overwrites it. For example, UUIDs [a, b, c] with a and c failing leave c's
                  // exception in error, and only b's task is monitored.
                  opResult.error = e;
                  _logger.error("StorageMutationProvider: Unable to tag disk as SSD/NonSSD:", e);
               }
            }
            // Start monitoring the tasks
            _taskMonitor.monitorTasks(taskList);
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Unable to tag disk as SSD/NonSSD:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         StorageDevicePerenniallyReservedSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      opResult.effect = OperationEffect.newDelayedEffect();
      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);
         // The spec's boolean both picks the host call argument and selects "mark" or "unmark" in
         // the failure log.
         storageSystem.markPerenniallyReserved(value.lunUuid, value.perenniallyReserved);
      } catch (Exception e) {
         _logger.error(String.format(
               "StorageMutationProvider: Unable to %s disk %s as perennially reserved on host %s",
               value.perenniallyReserved ? "mark" : "unmark",
               value.lunUuid,
               contextObject.toString()),
               e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                TagDiskAsLocalSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      // Same per-disk pattern as SSD tagging, using markAsLocal or markAsNonLocal. The last
      // failing disk's raw exception is the one left in error.
      opResult.effect = OperationEffect.newDelayedEffect();

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // Mark each disk separately and collect the resulting tasks
         List<ManagedObjectReference> taskList = new ArrayList<ManagedObjectReference>();
         if (null != value.diskUUID) {
            for (String diskUuid : value.diskUUID) {
               try {
                  if (value.isLocal) {
                     taskList.add(storageSystem.markAsLocal(diskUuid));
                  } else {
                     taskList.add(storageSystem.markAsNonLocal(diskUuid));
                  }
               } catch (Exception e) {
                  opResult.error = e;
                  _logger.error("StorageMutationProvider: Unable to tag disk as Local/Remote:", e);
               }
            }
            // Start monitoring the tasks
            _taskMonitor.monitorTasks(taskList);
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Unable to tag disk as Local/Remote:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                LightDiskLedSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         ManagedObjectReference taskRef;
         // Starts the locator LED task for the disk and returns its reference in task without
         // waiting. Completion is left to whoever reads the result.
         if (value.turnOn) {
            taskRef = storageSystem.turnDiskLocatorLedOn(value.diskUUID);
         } else {
            taskRef = storageSystem.turnDiskLocatorLedOff(value.diskUUID);
         }

         opResult.task = taskRef;
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during lighting disk LED:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                FormatHostDiskSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);
         // Passes a freshly constructed, unfilled DiskPartitionInfo.Specification for the device
         // path. refresh is issued only after the partition update returns without throwing.
         storageSystem.updateDiskPartitions(value.devicePath, new DiskPartitionInfo.Specification());
         storageSystem.refresh();
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error formatting disk:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject, StoragePathEnableSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);
         // enable=true enables the named multipath path, and false disables it. The path is
         // identified by its name only.
         if (value.enable) {
            storageSystem.enableMultipathPath(value.pathName);
         } else {
            storageSystem.disableMultipathPath(value.pathName);
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during ScsiLunDisplayNameUpdate:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                StorageAdapterRescanSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // When adapterKey is set, only that adapter is rescanned and the rescanHbas and
         // rescanVmfs flags are ignored. Without it, each flag independently triggers a rescan of
         // all HBAs and then a VMFS rescan, in that order. With both flags false, nothing is sent
         // and the result has no error.
         if (value.adapterKey != null) {
            // Rescan a specific HBA
            StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(contextObject);
            HostBusAdapter[] hostHbas = sdi.hostBusAdapter;
            HostBusAdapter hba = null;
            // Linear search by adapter key. rescanHba then takes the matched adapter's device
            // name, not its key.
            for (HostBusAdapter adapter : hostHbas) {
               if (adapter.key.equals(value.adapterKey)) {
                  hba = adapter;
                  break;
               }
            }

            // An unknown key becomes a localized error that names the key, and nothing is
            // rescanned.
            if (hba == null) {
               _logger.error("No adapter found for key:" + "[" + value.adapterKey + "]");
               String[] params = new String[] {value.adapterKey};
               throw new IllegalArgumentException(
                     I18nUtil.getLocalizedString("error.invalidAdapter", params));
            }

            storageSystem.rescanHba(hba.device);
         } else {
            if (value.rescanHbas) {
               storageSystem.rescanAllHba();
            }

            if (value.rescanVmfs) {
               storageSystem.rescanVmfs();
            }
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during Rescan:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Runs the single-host rescan for each host on the shared pool and waits for all of them.
    * Results keep host order, but a task that threw is logged and dropped, so the array can be
    * shorter than hostRefs. If the wait is interrupted, no future is read and an empty array is
    * returned.
    */
   public OperationResult[] applyOnMultiEntity(ManagedObjectReference[] hostRefs,
         final StorageAdapterRescanSpec spec) {
      List<OperationResult> opResults = new ArrayList<OperationResult>();
      List<Callable<OperationResult>> tasks = new ArrayList<Callable<OperationResult>>();
      // Captured on the calling thread and installed on each worker with setHttpRequest before
      // apply runs, so each per-host call sees the same request as the caller.
      final HttpServletRequest threadContext = SessionUtil.getHttpRequest();

      // Issue an asynchronous in-host rescan task for each of the hosts.
      for (final ManagedObjectReference hostRef : hostRefs) {
         tasks.add(new Callable<OperationResult>() {
            @Override
            public OperationResult call() throws Exception {
               SessionUtil.setHttpRequest(threadContext);

               // Every host receives the same spec, so an adapterKey must exist on each host, or
               // that host's result carries an invalid-adapter error.
               return apply(hostRef, spec);
            }
         });
      }

      // Wait for all rescan tasks to finish.
      try {
         // invokeAll blocks until every task has completed, normally or exceptionally, and returns
         // the futures in task order.
         List<Future<OperationResult>> responses = _threadPoolExecutor.invokeAll(tasks);
         for (Future<OperationResult> response : responses) {
            try {
               opResults.add(response.get());
            } catch (ExecutionException e) {
               _logger.error("StorageMutationProvider: Error during Rescan:", e);
            }
         }
      } catch (InterruptedException e) {
         _logger.error("StorageMutationProvider: The executor has been interrupted:", e);
         // Restores the interrupt flag, which catching InterruptedException cleared, so code
         // further up can still see the interruption.
         Thread.currentThread().interrupt();
      }

      return opResults.toArray(new OperationResult[opResults.size()]);
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         StorageSystemRefreshSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // Asks the host's storage system to refresh. No task or effect is reported.
         storageSystem.refresh();
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during Refresh:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Enables or disables the software iSCSI adapter, then brings the host firewall's iSCSI ruleset
    * into line with it. If the firewall system or its info is missing, the method returns after
    * the adapter change with no error.
    */
   public OperationResult apply(ManagedObjectReference contextObject, InternetScsiStorageAdapterActivationSpec value) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);
         if (storageSystem == null) {
            throw new Exception(getLocalizedString("error.noStorageSystem"));
         }

         // The adapter state changes first. A later firewall failure is reported as the result's
         // error even though the adapter change has already been sent.
         storageSystem.updateSoftwareInternetScsiEnabled(value.activate);

         FirewallSystem firewallSystem = _storageDataService.getHostFirewallSystem(contextObject);
         if (firewallSystem == null) {
            // Host does not support the firewall system capabilities
            _logger.warn("StorageMutationProvider: IScsiActivation: Host does not support firewall.");
            return opResult;
         }

         FirewallInfo firewallInfo = _storageDataService.getHostFirewallInfo(contextObject);
         if (firewallInfo == null) {
            return opResult;
         }

         // Only the first ruleset keyed exactly SW_ISCSI_RULE_KEY is considered, and it is toggled
         // only when its state differs from the request. For example, activate=true with the rule
         // already enabled makes no firewall call.
         for (Ruleset rule : firewallInfo.ruleset) {
            if ((rule.key != null) && (rule.key.equals(SW_ISCSI_RULE_KEY))) {
               if (!rule.enabled && value.activate) {
                  // If the software iSCSI adapter is being activated a firewall rule is enabled, if
                  // currently disabled
                  firewallSystem.enableRuleset(SW_ISCSI_RULE_KEY);
               } else if (rule.enabled && !value.activate) {
                  // If the software iSCSI adapter is being deactivated the firewall rule is
                  // disabled, if currently enabled
                  firewallSystem.disableRuleset(SW_ISCSI_RULE_KEY);
               }

               // Found the rule, done
               break;
            }
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during IScsiActivation:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         InternetScsiStorageAdapterSettingsUpdateSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // Name and alias are each updated only when non-null, with the name first. An alias
         // failure leaves the new name in place, and the delayed effect is set only when both
         // updates succeed.
         if (spec.name != null) {
            storageSystem.updateInternetScsiName(spec.device, spec.name);
         }

         if (spec.alias != null) {
            storageSystem.updateInternetScsiAlias(spec.device, spec.alias);
         }

         opResult.effect = OperationEffect.newDelayedEffect();
         opResult.effect.affectedEntites = new Object[] { contextObject };
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during update of iSCSI name/alias:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(
         ManagedObjectReference contextObject,
         InternetScsiStorageAdapterSendTargetsSpec spec) {
      // Dispatches on isAdditionOperation. contextObject is not passed on, because the helpers
      // take the host from spec.hostRef.
      return spec.isAdditionOperation ? addSendTargets(spec) : removeSendTargets(spec);
   }

   public OperationResult apply(
         ManagedObjectReference contextObject,
         InternetScsiStorageAdapterStaticTargetsSpec spec) {
      // Same dispatch for static targets. The helpers again use spec.hostRef as the host and
      // ignore contextObject.
      return spec.isAdditionOperation ? addStaticTargets(spec) : removeStaticTargets(spec);
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         MultipathLunPolicySpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // Sets the path selection policy for one logical unit. The policy is passed as given,
         // without any local checks.
         storageSystem.setMultipathLunPolicy(spec.logicalUnitId, spec.policy);
      } catch (Exception e) {
         _logger.error("Error during applying multipath lun policy:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject, HppMultipathLunPolicySpec spec)
         throws Exception {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService.getHostStorageSystem(contextObject);

         // The HPP policy object is built reflectively from the spec's string map before the host
         // call. A failed build is caught below like a host fault, so it reaches the caller as the
         // result's error.
         storageSystem.updateHppMultipathLunPolicy(spec.logicalUnitId,
               getNewInstanceFromProperties(MultipathInfo.HppLogicalUnitPolicy.class, spec.policy));
      } catch (Exception e) {
         _logger.error("Error during applying HPP multipath lun policy:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         InternetScsiStorageAdapterAuthenticationUpdateSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      // An incomplete spec is logged, and the result returns with no error and no host call.
      // targetSet is not checked and is passed as given.
      if (spec == null || spec.device == null || spec.properties == null) {
         _logger.error("StorageMutationProvider: Error during update of authentication settings: "
               + "invalid spec");
         return opResult;
      }

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         storageSystem.updateInternetScsiAuthenticationProperties(
               spec.device, spec.properties, spec.targetSet);
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during update of authentication settings:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         InternetScsiStorageAdapterIpConfigurationUpdateSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;
      // Same guard as the authentication update. A missing device or properties map skips the host
      // call and returns without an error.
      if (spec == null || spec.device == null || spec.properties == null) {
         _logger.error("StorageMutationProvider: Error during update of IP/DNS configuration: "
               + "invalid spec");
         return opResult;
      }

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         storageSystem.updateInternetScsiIPProperties(spec.device, spec.properties);
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during update of IP/DNS configuration:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
                                ScsiLunDisplayNameUpdateSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);

         // Renames the LUN's display name, then marks the host as affected with a delayed effect.
         // The effect is set only after the rename call returns.
         storageSystem.updateScsiLunDisplayName(spec.uuid, spec.text);

         opResult.effect = OperationEffect.newDelayedEffect();
         opResult.effect.affectedEntites = new Object[] { contextObject };
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during ScsiLunDisplayNameUpdate:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         FcoeStorageAdapterRemovalSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);
         // Sets or clears the removal mark on the named FCoE adapter according to spec.mark.
         storageSystem.markForRemoval(spec.hbaName, spec.mark);
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during FcoeStorageAdapterActivation:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         FcoeStorageAdapterCreationSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(contextObject);
         // The storage system is looked up even when the spec is null. A null spec then sends
         // nothing and returns a result without error.
         if (spec != null) {
            storageSystem.discoverFcoeHbas(spec.fcoeSpec);
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during FcoeStorageAdapterCreationSpec:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Applies a host cache configuration as a task and waits for it through TaskMonitor. On success
    * it refreshes the storage info of the datastore named in the spec.
    */
   public OperationResult apply(ManagedObjectReference contextObject,
                                CacheConfigurationManager.CacheConfigurationSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         CacheConfigurationManager cfgManager =  _storageDataService.
               getHostCacheConfigurationManager(contextObject);
         if (cfgManager == null) {
            _logger.error("StorageMutationProvider: " +
                  "Failed to retrieve host's CacheConfigurationManager.");
            throw new IllegalArgumentException(
                  I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
         }

         // Configure cache
         ManagedObjectReference taskRef = cfgManager.configureCache(spec);
         opResult.task = taskRef;
         // monitorTask returns the task's TaskInfo. Its error, if any, is copied to the result as
         // it is, and the datastore refresh is skipped.
         TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);

         // In case of no error in the task
         if (taskInfo.error == null) {
            Datastore datastore =
                  (Datastore)ManagedObjectUtil.getManagedObject(spec.datastore);
            datastore.refreshStorageInfo();
         } else {
            _logger.error(taskInfo.error);
            opResult.error = taskInfo.error; // push it to downstream processing
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during host cache configuration:", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         VFlashAddSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      // A null host or spec is rejected with a localized invalid-argument fault before any host
      // lookup.
      if (contextObject == null || spec == null) {
         _logger.error("StorageMutationProvider: Error extending vFlash resource: invalid spec");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));
         return opResult;
      }

      try {
         // Extend vFlash SSD
         VFlashManager vFlashManager = StorageUtil.getHostVFlashManager(contextObject);
         // With isTaskMonitored, the asynchronous variant delivers its task reference into a
         // BlockingFuture. The reference is recorded as the result's task and monitored to
         // completion, and any task error is copied to the result. Otherwise the synchronous
         // variant runs and no task is reported.
         if (spec.isTaskMonitored) {
            // Runs as a task and waits for its completion
            BlockingFuture<ManagedObjectReference> future =
                  new BlockingFuture<ManagedObjectReference>();
            vFlashManager.configureVFlashResourceEx(spec.devicePath, future);
            // Waits until the asynchronous call has delivered the task reference, or throws if
            // that call failed.
            ManagedObjectReference taskRef = future.get();
            opResult.task = taskRef;
            TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);

            // In case of an error in the task
            if (taskInfo.error != null) {
               _logger.error(taskInfo.error);
               opResult.error = taskInfo.error; // push it to downstream processing
            }
         } else {
            // Runs synchronously
            vFlashManager.configureVFlashResourceEx(spec.devicePath);
         }
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         VFlashManager.VFlashCacheConfigSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         VFlashManager vFlashManager = StorageUtil.getHostVFlashManager(contextObject);
         // Applies the vFlash cache configuration exactly as given in the spec.
         vFlashManager.configureHostVFlashCache(spec);
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(ManagedObjectReference contextObject,
         VFlashRemovalSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = contextObject;

      try {
         // Remove vFlash SSD
         VFlashManager vFlashManager = StorageUtil.getHostVFlashManager(contextObject);
         vFlashManager.removeVFlashResource();
      } catch (ResourceInUse e) {
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.vFlashResourceInUse"));
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Creates a diagnostic partition. The host is asked for a create description for the disk and
    * partition type, and then exactly the partition that description specifies is created. The
    * host comes from spec.hostRef, and it becomes the entity only after the spec passes its
    * checks.
    */
   public OperationResult add(
         DiagnosticPartitionCreateSpec spec) {
      OperationResult opResult = new OperationResult();

      if (spec == null || spec.diskUuid == null
            || spec.diagnosticPartitionType == null || spec.hostRef == null) {
         _logger.error("StorageMutationProvider: Error adding diagnostic partition: " +
               "invalid spec");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));
         return opResult;
      }

      opResult.entity = spec.hostRef;

      try {
         DiagnosticSystem diagnosticSystem = _storageDataService.
               getHostDiagnosticSystem(spec.hostRef);
         // The query step converts the disk UUID and the type mapped by StorageUtil into a full
         // partition spec. Only that spec field is used by the create call.
         DiagnosticPartition.CreateDescription createDescription =
               diagnosticSystem.
               queryPartitionCreateDesc(spec.diskUuid,
                     StorageUtil.getDiagnosticType(spec.diagnosticPartitionType));
         diagnosticSystem.createDiagnosticPartition(createDescription.spec);
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error adding diagnostic partition: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Checks whether software iSCSI can be activated on a host and reports VMKERNEL, COMMONCONSOLE
    * or SUCCESS in result. If the config query fails or config is null, the result carries only
    * the entity and any fault, with no result value.
    */
   public ValidationResult validate(Object hostRef,
         InternetScsiStorageAdapterActivationSpec softwareIScsiActivationSpec) {
      ValidationResult result = new ValidationResult();
      result.entity = hostRef;

      ConfigInfo configInfo = null;

      try {
         configInfo = (ConfigInfo) QueryUtil.getProperty(_dataService, hostRef, "config");
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error validating iSCSI activation prerequisites: ",
               e);
         result.error = MixedUtil.getMethodFault(e);
      }

      if (configInfo == null) {
         return result;
      }

      // A host with no virtual NIC at all gets VMKERNEL, before the common-NIC check runs.
      if (!hasIpStorageNetworking(configInfo)) {
         result.result = SoftwareIScsiActivationValidationResult.VMKERNEL;
         return result;
      }

      // The common-NIC test runs only for hosts that need it. For example, API major version 3 on
      // a productLineId other than "embeddedEsx" triggers it, while version 4 never does.
      if (isCommonNicRequired(configInfo)
            && !hasCommonNicForConsoleAndStorage(configInfo)) {
         result.result = SoftwareIScsiActivationValidationResult.COMMONCONSOLE;
         return result;
      }

      result.result = SoftwareIScsiActivationValidationResult.SUCCESS;
      return result;
   }

   /**
    * Acts on one host. A force-mounted VMFS datastore is unmounted by its VMFS UUID through the
    * host's StorageSystem. Any other datastore is removed through the host's DatastoreSystem.
    * Exceptions propagate, so the caller decides whether to continue with other hosts.
    */
   private void removeInternal(ManagedObjectReference refDS,
         Datastore.Info dsInfo,
         ManagedObjectReference hostRef) throws Exception {
      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      ConfigManager configManager = host.getConfigManager();
      if (StorageUtil.isForceMountedVMFSDatastore(dsInfo)) {
         // This is a force mounted VMFS datastore, hence must be unmounted
         // instead of removed
         String uuid = StorageUtil.getVmfsDatastoreUuid(dsInfo);
         StorageSystem storageSystem =
               ((StorageSystem) ManagedObjectUtil.getManagedObject(configManager.storageSystem));
         storageSystem.unmountForceMountedVmfsVolume(uuid);
      } else {
         DatastoreSystem datastoreSystem =
               ((DatastoreSystem)ManagedObjectUtil.getManagedObject(configManager.datastoreSystem));
         datastoreSystem.removeDatastore(refDS);
      }
   }

   private OperationResult addSendTargets(InternetScsiStorageAdapterSendTargetsSpec spec) {
      OperationResult opResult = createTargetModificationOperationResult(spec.hostRef);

      // An incomplete spec returns a localized invalid-argument fault without contacting the host.
      if (spec == null || spec.device == null || spec.sendTargets == null) {
         _logger.error("StorageMutationProvider: Error during addition of send targets: "
               + "invalid spec");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));
         return opResult;
      }

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(spec.hostRef);

         storageSystem.addInternetScsiSendTargets(spec.device, spec.sendTargets);

         // Only element 0 decides whether authentication is pushed, and its properties are applied
         // to all the new targets. Boolean.TRUE.equals treats a null chapInherited as false.
         if (Boolean.TRUE.equals(spec.sendTargets[0].authenticationProperties.chapInherited)) {
            // Just created send targets have inherited authentication settings propagate them to
            // the adapter.
            InternetScsiHba.TargetSet targets = new InternetScsiHba.TargetSet();
            // The target set limits the authentication update to the targets that were just added.
            targets.sendTargets = spec.sendTargets;
            storageSystem.updateInternetScsiAuthenticationProperties(spec.device,
                  spec.sendTargets[0].authenticationProperties, targets);
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during addition of send targets: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   private OperationResult addStaticTargets(InternetScsiStorageAdapterStaticTargetsSpec spec) {
      OperationResult opResult = createTargetModificationOperationResult(spec.hostRef);
      // Same guard as for send targets. An incomplete spec returns a localized invalid-argument
      // fault and makes no host call.
      if (spec == null || spec.device == null || spec.staticTargets == null) {
         _logger.error("StorageMutationProvider: Error during addition of static targets: "
               + "invalid spec");
         opResult.error = StorageUtil.getFault(I18nUtil
               .getLocalizedString("error.invalidArgument"));
         return opResult;
      }

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(spec.hostRef);

         storageSystem.addInternetScsiStaticTargets(spec.device, spec.staticTargets);

         // As with send targets, the first static target's CHAP flag decides, and its
         // authentication properties are applied to the whole new set.
         if (Boolean.TRUE.equals(spec.staticTargets[0].authenticationProperties.chapInherited)) {
            // Just created static targets have inherited authentication settings propagate them to
            // the adapter.
            InternetScsiHba.TargetSet targets = new InternetScsiHba.TargetSet();
            targets.staticTargets = spec.staticTargets;
            storageSystem.updateInternetScsiAuthenticationProperties(spec.device,
                  spec.staticTargets[0].authenticationProperties, targets);
         }
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during addition of static targets: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   private OperationResult removeSendTargets(InternetScsiStorageAdapterSendTargetsSpec spec) {
      OperationResult opResult = createTargetModificationOperationResult(spec.hostRef);
      // An incomplete spec is logged and returned with no error and no host call, unlike the add
      // paths, which attach an invalid-argument fault.
      if (spec == null || spec.device == null || spec.sendTargets == null) {
         _logger.error("StorageMutationProvider: Error during removal of send targets: "
               + "invalid spec");
         return opResult;
      }

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(spec.hostRef);

         storageSystem.removeInternetScsiSendTargets(spec.device, spec.sendTargets, null);
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error removal addition of send targets: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   private OperationResult removeStaticTargets(InternetScsiStorageAdapterStaticTargetsSpec spec) {
      OperationResult opResult = createTargetModificationOperationResult(spec.hostRef);
      // Same guard as send-target removal: no fault is attached for an incomplete spec.
      if (spec == null || spec.device == null || spec.staticTargets == null) {
         _logger.error("StorageMutationProvider: Error during removal of static targets: "
               + "invalid spec");
         return opResult;
      }

      try {
         StorageSystem storageSystem = _storageDataService
               .getHostStorageSystem(spec.hostRef);

         storageSystem.removeInternetScsiStaticTargets(spec.device, spec.staticTargets);
      } catch (Exception e) {
         _logger.error("StorageMutationProvider: Error during removal of static targets: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   private OperationResult createTargetModificationOperationResult(ManagedObjectReference host) {
      // Every target add or remove reports the host both as the entity and as the only affected
      // entity.
      OperationResult result = new OperationResult();
      result.entity = host;

      result.effect = new OperationEffect();
      result.effect.affectedEntites = new Object[] {host};
      return result;
   }

   /**
    * Returns true if the host is connected, otherwise false.
    */
   private Boolean isHostConnected(ManagedObjectReference hostRef) {
      HostSystem host = null;
      try {
         // A lookup failure counts as not connected, so the calling loop simply moves on to the
         // next mount.
         host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      } catch(Exception ex) {
         _logger.error(ex);
         return false;
      }
      RuntimeInfo runtime = host.getRuntime();
      // A null runtime is also treated as not connected. Only the connected state returns true.
      if (runtime != null &&
            runtime.getConnectionState() == HostSystem.ConnectionState.connected) {
         return true;
      }

      return false;
   }

   private boolean hasIpStorageNetworking(ConfigInfo configInfo){
      // True only when the network config lists at least one virtual NIC. A null or empty array
      // means no IP storage networking.
      VirtualNic[] vnics = configInfo.network.vnic;
      if (vnics != null) {
         return vnics.length > 0;
      }

      return false;
   }

   private boolean isCommonNicRequired(ConfigInfo configInfo) {
      // A common NIC is required on hosts with major API version below 4
      // that are not embedded ESX.
      AboutInfo info = configInfo.product;
      if (info != null) {
         // For example, a major version of 3 with productLineId "embeddedEsx" returns false, and a
         // major version of 3 on any other product line returns true. A null product also returns
         // false.
         return StorageUtil.retrieveMajorEsxApiVersion(info.apiVersion) < 4
               && !info.productLineId.equals("embeddedEsx");
      }

      return false;
   }

   /**
    * True when the host reports that it does not use a service console NIC, or when some virtual
    * switch has both a VMOTION-typed and a SERVICECONSOLE-typed port group. Flags reset per
    * switch, so both types must share one switch: vMotion on vSwitch0 with the console on vSwitch1
    * gives false.
    */
   private static boolean hasCommonNicForConsoleAndStorage(ConfigInfo configInfo) {
      boolean vMKernelFound = false;
      boolean serviceConsoleFound = false;
      if (configInfo == null) {
         return false;
      }
      NetCapabilities netCap = configInfo.capabilities;
      if (netCap != null && netCap.usesServiceConsoleNic == false) {
         return true;
      }

      NetworkInfo netInfo = configInfo.network;
      if (netInfo == null) {
         return false;
      }

      for (VirtualSwitch vSwitch : netInfo.vswitch) {
         vMKernelFound = false;
         serviceConsoleFound = false;
         for (String pGroupKey : vSwitch.portgroup) {
            // Port group keys are resolved to names by a linear search over all port groups. An
            // unmatched key leaves pgName at its initial value, which is passed to
            // getPortGroupType as it is.
            String pgName = "";
            for (PortGroup portGroup : netInfo.portgroup) {
               if (portGroup.key.equals(pGroupKey)) {
                  pgName = portGroup.spec.name;
                  break;
               }
            }

            PortGroupType type = StorageUtil.getPortGroupType(pgName, netInfo);
            if (PortGroupType.VMOTION.equals(type)) {
               vMKernelFound = true;
                // Do not interrupt the loop as there might be NIC bindings to serice console
            } else if (PortGroupType.SERVICECONSOLE.equals(type)) {
               serviceConsoleFound = true;
                // Do not interrupt the loop as there might be NIC bindings to vMotion
            }
         }

         // Both port group types are found on the same virtual switch,
         // so terminate the search.
         if (vMKernelFound && serviceConsoleFound) {
            return true;
         }
      }
      return false;
   }


   // Helper methods
   private String getLocalizedString(String key) {
      // Loads from the StorageService bundle using this class's own class loader, so keys resolve
      // against the resources packaged with this class.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, this.getClass()
            .getClassLoader());
   }

   /**
    * Dynamically initializes an object by setting its public fields to the values of the
    * corresponding entries in the properties map. Long, Double, Boolean and String fields
    * are supported.
    */
   private <T> T getNewInstanceFromProperties(Class<T> cl, Map<String, String> properties)
         throws Exception {
      // A null class yields null instead of an instance, and the map is not read.
      if (cl == null) {
         return null;
      }

      try {
         // The class needs an accessible no-argument constructor, or the outer catch replaces the
         // failure with a localized exception.
         T instance = (T) cl.newInstance();

         if (properties != null) {
            for (Map.Entry<String, String> pair : properties.entrySet()) {
               try {
                  // getField finds only public fields. A map key with no such field throws, which
                  // fails the whole build rather than skipping the entry.
                  Field field = cl.getField(pair.getKey());
                  // Only boxed types match. For example, a Long field takes "30" as 30L, while a
                  // primitive long field falls to the unsupported branch and keeps its default
                  // with a warning. A non-numeric value such as "abc" throws, and any Boolean text
                  // other than "true" in any case sets false.
                  if (field.getType() == Long.class) {
                     field.set(instance, Long.parseLong(pair.getValue()));
                  } else if (field.getType() == Double.class) {
                     field.set(instance, Double.parseDouble(pair.getValue()));
                  } else if (field.getType() == Boolean.class) {
                     field.set(instance, Boolean.parseBoolean(pair.getValue()));
                  } else if (field.getType() == String.class) {
                     field.set(instance, pair.getValue());
                  } else {
                     _logger.warn(String.format(
                           "Unsupported field type: (%s) for class: (%s).",
                           pair.getKey(), cl.getCanonicalName()));
                  }
               } catch (Exception e) {
                  _logger.warn(String.format(
                        "Error during dynamic object initialization for class (%s)"
                        + " and field (%s).",
                        cl.getCanonicalName(), pair.getKey()), e);
                  // Rethrown so that one bad entry aborts the build instead of returning a partly
                  // filled object.
                  throw e;
               }
            }
         }

         return instance;
      } catch (Exception e) {
         _logger.warn(String.format("Dynamic instantiation failed for class (%s).",
               cl.getCanonicalName()), e);
         // Every failure, whether instantiation, field lookup or parsing, becomes one localized
         // exception. The original cause is kept only in the log.
         throw new Exception(getLocalizedString("error.failedDynamicObjectInstantiation"));
      }
   }

}
