/*
 * Computes datastore-related model properties for host, datastore, datacenter, folder and cluster
 * objects: each public method other than the constructor carries a ModelMetadata annotation naming
 * the property it answers. It reads data through two query APIs held in fields: a QueryExecutor
 * with QuerySpecBuilder for spec-based and parameterized property requests, and a QueryService
 * whose fluent select/from/where calls drive most single-property lookups and the HA heartbeat
 * analysis. The instance holds no per-request state, so the getters are independent and can run in
 * any order. The longer flows are NFS name and configuration validation against the datastores of
 * a datacenter, VMFS create and increase options that combine host answers with disk partition
 * info, and a multi-step cluster and host filter that finds HA clusters affected by removing hosts
 * from a datastore. Private static helpers take their inputs as parameters and return new
 * collections or fill the lists passed to them.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.google.common.collect.Sets;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.Datastore.Info;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vim.host.NasDatastoreInfo;
import com.vmware.vim.binding.vim.host.NasVolume;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.model.PropertyValueData;
import com.vmware.vsphere.client.commonservice.util.QueryExecutorUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.storage.data.cluster.ClusterInfoItem;
import com.vmware.vsphere.client.h5.storage.data.cluster.HeartbeatRequirement;
import com.vmware.vsphere.client.h5.storage.data.datastore.NfsNameAndConfigurationValidationResult;
import com.vmware.vsphere.client.h5.storage.data.datastore.StorageContainerInfoItem;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmfsBlockSizeOptionItem;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmfsDatastoreOptionData;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmfsExtentMultipathingInfo;
import com.vmware.vsphere.client.h5.storage.data.datastore.factory.VmfsDatastoreOptionDataFactory;
import com.vmware.vsphere.client.h5.storage.data.host.HostData;
import com.vmware.vsphere.client.h5.storage.model.IncreaseDatastoreDetailsData;
import com.vmware.vsphere.client.h5.storage.model.vmdk.VirtualMachinesInVmdkClusterInfo;
import com.vmware.vsphere.client.h5.storage.model.vmdk.VmdkVirtualMachineInfo;
import com.vmware.vsphere.client.h5.storage.spec.HeartbeatDatastoreSpec;
import com.vmware.vsphere.client.h5.storage.spec.NfsDatastoreConfigurationSpec;
import com.vmware.vsphere.client.h5.storage.spec.VmfsDatastoreCreateOptionQuerySpec;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;
import com.vmware.vsphere.client.sms.StorageContainerInfo;
import com.vmware.vsphere.client.storage.DatastoreIncreaseOptionsQuerySpec;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastorePropertyProvider implements PropertyProviderBean {

   /**
    * Datastore property holding the keys of the hosts that mount it; it is read as a
    * ManagedObjectReference array in the NFS validation and used as an IN filter in
    * getClusterHostsForDs.
    */
   private static final String DS_MOUNTED_HOST_KEYS_PROP = "hostKey";
   
   /**
    * Property for obtaining the datastore system of HostSystem (used for obtaining possible vmfs
    * creation options)
    */
   private static final String HOST_DATASTORE_SYSTEM = "datastoreSystem";

   /**
    * Property for obtaining the disk partition information of SCSI lun (used for obtaining
    * possible vmfs creation options)
    */
   private static final String DISK_PARTITION_INFO = "diskPartitionInfo";
   
   /**
    * Host property read only for VMFS 6 requests; its value is cast to VmfsVolume.ConfigOption[]
    * to build the block size choices.
    */
   private static final String VMFS_CONFIG_OPTIONS = "vmfsConfigOption";

   /* Metadata, properties */
   private static final String DATACENTER_RELATION = "dc";
   /**
    * Used as the relation from a datacenter to its datastores and as the cluster property that
    * lists datastores; getClusterHostsForDs spells the same name as a literal for hosts.
    */
   private static final String DATASTORE_RELATION = "datastore";
   private static final String NAME_PROPERTY = "name";
   private static final String DATASTORE_INFO_PROPERTY = "info";
   /**
    * Always lowercased before use and compared with lowercased FileSystemType names, so the type
    * checks do not depend on letter case.
    */
   private static final String DATASTORE_TYPE_PROPERTY = "summary.type";
   private static final String EXTENTS_MULTIPATHING_INFO = "extentsMultipathingInfo";
   /**
    * Read for the current datastore only when its type is VMFS; in the auto heartbeat pass a
    * missing value is treated as not local.
    */
   private static final String LOCAL_DATASTORE_PROP = "info.vmfs.local";
   /**
    * Slash-separated property of a cluster; wherever it is read, its value is cast to
    * DasConfigInfo.
    */
   private static final String CONFIGURATION_DAS_CONFIG = "configuration/dasConfig";
   private static final String STORAGE_CONTAINERS_INFO = "storageContainersInfo";
   /**
    * Compared with spec.vmfsMajorVersion to decide whether block size options are fetched as a
    * second request.
    */
   private static final int VMFS_VERSION_6 = 6;

   /* Used for availableHostsForCreateDatastore property dependencies. */
   private static final String STORAGE_AVAILABLE_HOSTS_FOR_CREATE_DATASTORE =
         "storage:availableHostsForCreateDatastore";
   
   private static final String HOST_MOUNT_PROPERTY = "hostMount";
   
   private static final String VM_NAME_PROPERTY = "name";
   
   /**
    * Datastore property whose value is the VM reference array behind
    * clusteredVmdkEnabledPoweredOnVMsInfo; null is turned into an empty array by its reader.
    */
   private static final String CLUSTERED_VMDK_VMS_PROPERTY =
         "clusteredVmdkEnabledPoweredOnVMs";
   
   /**
    * Spec-based query API; the QueryExecutorUtil helpers pair it with _querySpecBuilder for
    * property requests that take parameters.
    */
   private QueryExecutor _queryExecutor;
   private QuerySpecBuilder _querySpecBuilder;
   /**
    * Fluent query API used for single-property lookups through QueryServiceUtil and for the
    * cluster, host and datastore queries of the heartbeat analysis.
    */
   private final QueryService _queryService;

   private static final Log _logger = LogFactory.getLog(DatastorePropertyProvider.class);

   public DatastorePropertyProvider(QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder,
         QueryServiceFactory queryServiceFactory) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      // The service is obtained from the factory once here and reused by every call.
      _queryService = queryServiceFactory.getQueryService();
   }

   @ModelMetadata(
       type = "HostSystem",
       propertyNamespace = "datastore",
       property = "vmfsDatastoreCreateOptionsData")
   public VmfsDatastoreOptionData getVmfsDatastoreCreateOptionsData(
         ManagedObjectReference hostRef,
         VmfsDatastoreCreateOptionQuerySpec spec)
         throws Exception {
      // A single request returns both the host's datastore system reference and the partition info
      // for spec.devicePath; the device path is passed as the parameter of the partition-info
      // property only.
      Map<String, Object> hostProperties = getDatastoreSystemAndPartitionInfo(hostRef,
            spec.devicePath);

      ManagedObjectReference datastoreSystemMor = (ManagedObjectReference) hostProperties
            .get(HOST_DATASTORE_SYSTEM);
      // Turns the reference into a callable managed object, so the option query below can be sent
      // to the host's datastore system.
      DatastoreSystem datastoreSystem = 
            (DatastoreSystem) ManagedObjectUtil.getManagedObject(datastoreSystemMor);
      DiskPartitionInfo diskPartitionInfo = (DiskPartitionInfo) hostProperties
            .get(DISK_PARTITION_INFO);

      // Both values are needed, because the option query runs on the datastore system and the
      // factory below takes the partition info as input; the method fails with a localized message
      // instead of returning partial data.
      if (datastoreSystem == null || diskPartitionInfo == null) {
         _logger.error("Failed to retrieve host's datastoreSystem/diskPartitionInfo");
         throw new IllegalArgumentException(
               StorageStringUtil.getString("error.failedToRetrieveHostInfo"));
      }
      // The host computes the options for the requested device and VMFS major version.
      VmfsDatastoreOption[] options = datastoreSystem.queryVmfsDatastoreCreateOptions(
            spec.devicePath, spec.vmfsMajorVersion);

      VmfsDatastoreOptionData result = VmfsDatastoreOptionDataFactory.newInstance(
            options, diskPartitionInfo);

      // For VMFS6, retrieve the block size configuration options of this host
      if (spec.vmfsMajorVersion == VMFS_VERSION_6) {
         // The config options are a separate host property without parameters, fetched only for
         // VMFS 6; for other versions blockSizeOptions keeps whatever the factory set.
         Map<String, Object> results = QueryExecutorUtil.requestProperties(
               _queryExecutor,
               hostRef,
               new String[] { VMFS_CONFIG_OPTIONS });

         VmfsVolume.ConfigOption[] configOptions =
               (VmfsVolume.ConfigOption[]) results.get(VMFS_CONFIG_OPTIONS);
         
         // When the host reports no config options, the result is still returned, just without
         // block size choices.
         if (configOptions != null) {
            result.blockSizeOptions = VmfsBlockSizeOptionItem.getBlockSizeOptions(configOptions);
         }
      }

      return result;
   }

   @ModelMetadata(
       type = "Datastore",
       propertyNamespace = "datastore",
       property = "isForceMountedVmfsDatastore")
   public boolean getIsForceMountedVmfsDatastore(ManagedObjectReference dsRef)
         throws Exception {
      // Reads the datastore info and passes it as returned to StorageUtil, which decides whether
      // the VMFS datastore is force-mounted.
      Info dsInfo = (Info) QueryServiceUtil.queryProperty(_queryService, dsRef,
            DATASTORE_INFO_PROPERTY);

      return StorageUtil.isForceMountedVMFSDatastore(dsInfo);
   }

   @ModelMetadata(
       type = { "HostSystem", "Datacenter", "Folder", "ClusterComputeResource" },
       propertyNamespace = "datastore",
       property = "datastoreInfoByDatastoreName")
   public Datastore.Info[] getDatastoreInfoByDatastoreName(ManagedObjectReference moRef,
         String datastoreName) throws Exception {
      // Scopes the search to one datacenter: a datacenter reference is matched by identity, while
      // a host, folder or cluster is mapped to its datacenter through the dc relation.
      Constraint dcConstraint;
      if (ManagedObjectUtil.isOfType(moRef, Datacenter.class)) {
         dcConstraint = _querySpecBuilder.createObjectIdentityConstraint(moRef);
      } else {
         dcConstraint =
               _querySpecBuilder.createConstraintForRelationship(moRef,
                     DATACENTER_RELATION, Datacenter.class.getSimpleName());
      }
      // Selects the datastores related to that datacenter; the name constraint below narrows them
      // to exact matches.
      Constraint datastoresInDcConstraint = _querySpecBuilder.createRelationalConstraint(
            DATASTORE_RELATION, dcConstraint, true, Datastore.class.getSimpleName());

      Constraint datastoreNameConstraint = _querySpecBuilder.createPropertyConstraint(
            Datastore.class.getSimpleName(), NAME_PROPERTY, Comparator.EQUALS,
            datastoreName);

      // Both constraints are ANDed and only the info property is requested, so each result item
      // carries at most one value of interest.
      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(_querySpecBuilder
            .combineIntoSingleConstraint(new Constraint[] { datastoresInDcConstraint,
                  datastoreNameConstraint }, Conjoiner.AND),
            new String[] { DATASTORE_INFO_PROPERTY });

      ResultSet resultSet = _queryExecutor.getData(querySpec);
      List<Datastore.Info> datastoreInfos = new ArrayList<Datastore.Info>();

      // Null result sets, item arrays and property arrays are skipped, so a name with no match
      // yields an empty array rather than null.
      if (resultSet != null && resultSet.items != null) {
         for (ResultItem resultItem : resultSet.items) {
            if (resultItem.properties != null) {
               for (PropertyValue propValue : resultItem.properties) {
                  if (DATASTORE_INFO_PROPERTY.equals(propValue.propertyName)) {
                     datastoreInfos.add((Info) propValue.value);
                  }
               }
            }
         }
      }

      return datastoreInfos.toArray(new Datastore.Info[datastoreInfos.size()]);
   }

   @ModelMetadata(
      type = { "HostSystem", "Datacenter", "Folder", "ClusterComputeResource" },
      propertyNamespace = "datastore",
      property = "validateNfsNameAndConfiguration")
   public NfsNameAndConfigurationValidationResult getValidateNfsNameAndConfiguration(
         ManagedObjectReference moRef,
         NfsDatastoreConfigurationSpec spec) throws Exception {
      
      // The configuration counts as empty when the folder, the server list or its first server is
      // empty; servers after the first are not checked here.
      boolean emptyDatastoreConfiguration = 
            StringUtils.isEmpty(spec.folderName) 
                  || ArrayUtils.isEmpty(spec.serverNames)
                  || StringUtils.isEmpty(spec.serverNames[0]);
      boolean emptyDatastoreName = StringUtils.isEmpty(spec.datastoreName);
      
      // Any empty part is rejected before querying, so the comparison code below can rely on a
      // name, a folder and at least a first server being set.
      if (emptyDatastoreName || emptyDatastoreConfiguration) {
         _logger.error("Invalid NfsDatastoreConfigurationSpec: empty datastore name, "
               + "folder name, and server name.");
         throw new IllegalArgumentException("Invalid NfsDatastoreConfigurationSpec");
      }
      
      // Fetches the info of every datastore in moRef's datacenter, since clashes are checked
      // across the whole datacenter.
      QuerySpec querySpec = buildValidationNfsQuerySpec(moRef); 
      ResultSet resultSet = _queryExecutor.getData(querySpec);
      
      Map<ManagedObjectReference, Datastore.Info> dsInfos = 
            new HashMap<ManagedObjectReference, Datastore.Info>();
      if (resultSet != null && !ArrayUtils.isEmpty(resultSet.items)) {
         for (ResultItem resultItem : resultSet.items) {
            Map<String, Object> mapProperties = 
                  QueryExecutorUtil.mapPropertyNamesToValues(resultItem.properties);
            // Keyed by datastore reference so a later match can report which existing datastore it
            // found; an item without info is stored with a null value, which the checker skips.
            dsInfos.put((ManagedObjectReference) resultItem.resourceObject, 
                  (Datastore.Info) mapProperties.get(DATASTORE_INFO_PROPERTY));
         }
      }

      return getValidationNfsNameAndConfigurationError(spec, dsInfos, moRef);
   }
   
   @ModelMetadata(
       type = "Datastore",
       propertyNamespace = "datastore",
       property = "isStorageIoControlActionEnabled")
   public Boolean getIsStorageIoControlActionEnabled(ManagedObjectReference dsRef) {
      try {
         com.vmware.cis.data.api.ResultSet resultSet =
               _queryService
                     .select(
                           "capability/storageIORMSupported",
                           "summary/accessible",
                           "storageIoControlPriv",
                           "grantedPrivileges")
                     .from(Datastore.class.getSimpleName())
                     .where("@modelKey", ComparisonOperator.EQUAL, dsRef)
                     .fetch();

         // Takes the first item as the datastore; if the query found none, the resulting exception
         // is caught below and the action is reported as disabled.
         ResourceItem dsResourceItem = resultSet.getItems().get(0);

         Boolean isIormSupported =
               (Boolean) dsResourceItem.get("capability/storageIORMSupported");
         Boolean isAccessible = (Boolean) dsResourceItem.get("summary/accessible");
         String[] storageIoControlPrivileges =
               (String[]) dsResourceItem.get("storageIoControlPriv");
         String[] grantedPrivileges = (String[]) dsResourceItem.get("grantedPrivileges");

         // The granted privileges become a set for the membership checks below; any failure from
         // here on also ends in the false result.
         SortedSet<String> allGrantedPrivileges =
               Sets.newTreeSet(Sets.newHashSet(grantedPrivileges));

         // Every privilege that the datastore lists as required for storage I/O control must be
         // granted, and an empty list requires none. Example: required {A, B} with granted {A, C}
         // gives false.
         boolean isStorageIoControlPrivilegeGranted = true;
         if (storageIoControlPrivileges != null) {
            for (String privilege : storageIoControlPrivileges) {
               isStorageIoControlPrivilegeGranted &=
                     allGrantedPrivileges.contains(privilege);
            }
         } else {
            // When the datastore lists no required privileges, the Datastore.Config privilege
            // alone decides.
            isStorageIoControlPrivilegeGranted =
                  allGrantedPrivileges.contains("Datastore.Config");
         }

         // All three conditions must hold; a null capability or accessibility flag throws when
         // unboxed here and is handled by the catch, giving false.
         return isStorageIoControlPrivilegeGranted && isIormSupported && isAccessible;
      } catch (Exception e) {
         _logger.error("Cannot compute 'datastore:isStorageIoControlActionEnabled'.", e);
      }

      // Fall back to disabling the action when the check fails
      return false;
   }

   /**
    * Compares each existing datastore with the spec and returns at the first decisive case;
    * because dsInfos is a HashMap, which datastore decides first is not fixed when several would
    * match.
    */
   private NfsNameAndConfigurationValidationResult getValidationNfsNameAndConfigurationError(
         NfsDatastoreConfigurationSpec spec,
         Map<ManagedObjectReference, Info> dsInfos, 
         ManagedObjectReference moRef) {
      
      // With no datastores in the datacenter nothing can clash.
      if (dsInfos.isEmpty()) {
         return NfsNameAndConfigurationValidationResult.newInstanceValidationOk();
      }
      
      for (Entry<ManagedObjectReference, Info> dsInfoEntry : dsInfos.entrySet()) {
         Info dsInfo = dsInfoEntry.getValue();
         if (dsInfo == null) {
            continue;
         }
         
         // The name comparison is exact and case-sensitive, unlike the NFS type comparison below,
         // which ignores case.
         boolean isSameDatastoreName = dsInfo.getName().equals(spec.datastoreName);
         
         // A datastore that is not NAS can only clash by name; its configuration is never
         // compared.
         if (!(dsInfo instanceof NasDatastoreInfo)) {

            if (isSameDatastoreName) {
               return NfsNameAndConfigurationValidationResult
                     .newInstanceValidationError(StorageStringUtil.getString(
                           "validateNfsNameAndConfiguration.duplicateNameDifferentType"));
            }
            continue;
         }
         NasDatastoreInfo nasInfo = (NasDatastoreInfo) dsInfo;
         
         // A NAS datastore of another NFS type with the same name is a type clash; with a
         // different name it falls through, so a matching path and server set still reports
         // differentNameSameSettings.
         if (!nasInfo.nas.type.equalsIgnoreCase(spec.type)) {
            if (isSameDatastoreName) {
               return NfsNameAndConfigurationValidationResult.newInstanceValidationError(StorageStringUtil
                  .getString("validateNfsNameAndConfiguration.duplicateNameDifferentType"));
            }
         }
         
         boolean isSameDatastoreConfiguration = isSameDatastoreConfiguration(spec, nasInfo);

         // The same name with the same settings describes an existing datastore that can be
         // reused, so the result is not an error.
         if (isSameDatastoreName && isSameDatastoreConfiguration) {
            
            // When validating for a host, the datastore's mounted host keys are read; if this host
            // is among them, the result also carries a message that the datastore is already
            // mounted there.
            if (ManagedObjectUtil.isOfType(moRef, HostSystem.class)) {
               ManagedObjectReference[] dsHostMount = 
                     (ManagedObjectReference[]) QueryServiceUtil.queryProperty(_queryService, 
                           dsInfoEntry.getKey(), DS_MOUNTED_HOST_KEYS_PROP);
               if (ArrayUtils.contains(dsHostMount, moRef)) {
                  return NfsNameAndConfigurationValidationResult
                     .newInstanceExistingDatastore(dsInfoEntry.getKey(), 
                           StorageStringUtil.getString(
                                 "validateNfsNameAndConfiguration.datastoreAlreadyMountedToHost",
                                 dsInfo.getName()));
               }
            }

            // Other target types, or a host that does not yet mount the datastore, get the
            // existing datastore without a message.
            return NfsNameAndConfigurationValidationResult
                  .newInstanceExistingDatastore(dsInfoEntry.getKey());
         }

         // The same name with different settings is rejected, because the name is already taken by
         // another configuration.
         if (isSameDatastoreName) {
            return NfsNameAndConfigurationValidationResult
                  .newInstanceValidationError(StorageStringUtil.getString(
                        "validateNfsNameAndConfiguration.duplicateNameDifferentSettings"));
         }

         // A different name with the same path and servers is rejected, and the message names the
         // existing datastore.
         if (isSameDatastoreConfiguration) {
            return NfsNameAndConfigurationValidationResult
                  .newInstanceValidationError(StorageStringUtil.getString(
                        "validateNfsNameAndConfiguration.differentNameSameSettings",
                        dsInfo.getName())); 
         }
         
      }
      return NfsNameAndConfigurationValidationResult.newInstanceValidationOk();
   }

   /**
    * Two NFS configurations match when the remote path equals the folder name exactly and the
    * server sets are equal, with order and duplicates ignored. Example: spec servers [a, b, a] and
    * remoteHostNames [b, a] both become {a, b} and match.
    */
   private boolean isSameDatastoreConfiguration(NfsDatastoreConfigurationSpec spec,
         NasDatastoreInfo nasInfo) {
      if (!nasInfo.nas.remotePath.equals(spec.folderName)) {
         return false;
      }
      
      Set<String> specServers = new HashSet<String>();
      for (String server : spec.serverNames) {
         specServers.add(server);
      }
      
      Set<String> dsServers = new HashSet<String>();
      // remoteHostNames is preferred; when it is null, the single remoteHost forms a one-element
      // set, so only a spec listing just that server matches.
      if (nasInfo.nas.remoteHostNames != null) {
         for (String server : nasInfo.nas.remoteHostNames) {
            dsServers.add(server);
         }
      } else {
         dsServers.add(nasInfo.nas.remoteHost);
      }
      
      return dsServers.equals(specServers);
   }

   /**
    * Builds the query for all datastores of moRef's datacenter, with the same datacenter scoping
    * as getDatastoreInfoByDatastoreName but with no name filter.
    */
   private QuerySpec buildValidationNfsQuerySpec(ManagedObjectReference moRef) {
      Constraint dcConstraint;
      if (ManagedObjectUtil.isOfType(moRef, Datacenter.class)) {
         dcConstraint = _querySpecBuilder.createObjectIdentityConstraint(moRef);
      } else {
         dcConstraint = _querySpecBuilder.createConstraintForRelationship(moRef,
               DATACENTER_RELATION, Datacenter.class.getSimpleName());
      }

      Constraint datastoresInDcConstraint = 
            _querySpecBuilder.createRelationalConstraint(DATASTORE_RELATION, dcConstraint,
                  true, Datastore.class.getSimpleName());
      return _querySpecBuilder.buildQuerySpec(
            datastoresInDcConstraint,
            new String[] { DATASTORE_INFO_PROPERTY });
   }

   private Map<String, Object> getDatastoreSystemAndPartitionInfo(
         ManagedObjectReference hostRef,
         String devicePath) throws Exception {
      Map<String, Object> propertyParams = new HashMap<String, Object>();
      // The device path is the parameter of the partition-info property only; the datastoreSystem
      // property takes none.
      propertyParams.put(DISK_PARTITION_INFO, devicePath);

      Map<String, Object> hostProperties = QueryExecutorUtil.requestPropertiesWithParams(
            _queryExecutor,
            _querySpecBuilder,
            hostRef,
            new String[] { HOST_DATASTORE_SYSTEM, DISK_PARTITION_INFO },
            propertyParams);

      return hostProperties;
   }

   @ModelMetadata(
       type = "Datastore",
       propertyNamespace = "datastore",
       property = "datastoreIncreaseOptions")
   public VmfsDatastoreOptionData getVmfsDatastoreIncreaseOptions(
         ManagedObjectReference datastoreRef,
         DatastoreIncreaseOptionsQuerySpec spec)
      throws Exception {
      // Parameterized datastore property whose value is the VMFS option array for the given
      // increase spec; the whole spec is passed as its parameter.
      final String INCREASE_OPTION_PROPERTY = "vmfsDatastoreIncreaseOptions";

      Map<String, Object> propertyParams = new HashMap<String, Object>();
      propertyParams.put(INCREASE_OPTION_PROPERTY, spec);

      Map<String, Object> result = QueryExecutorUtil.requestPropertiesWithParams(
         _queryExecutor,
         _querySpecBuilder,
         datastoreRef,
         new String[] { INCREASE_OPTION_PROPERTY },
         propertyParams);
      VmfsDatastoreOption[] options = (VmfsDatastoreOption[]) result
            .get(INCREASE_OPTION_PROPERTY);

      // Clears the map so the second request carries only the partition-info parameter.
      propertyParams.clear();
      // Partition info is a host property, so it is read from spec.host for the device path of the
      // disk chosen in the spec.
      propertyParams.put(DISK_PARTITION_INFO, spec.scsiDiskInfo.disk.devicePath);
      result = QueryExecutorUtil.requestPropertiesWithParams(
         _queryExecutor,
         _querySpecBuilder,
         spec.host,
         new String[] { DISK_PARTITION_INFO },
         propertyParams);
      DiskPartitionInfo info = (DiskPartitionInfo) result.get(DISK_PARTITION_INFO);

      // The datastore's increase options and the disk's partition info are combined by the same
      // factory used for create options.
      return VmfsDatastoreOptionDataFactory.newInstance(options, info);
   }

   /**
    *  Provides implementation of a computed property which retrieves vmfs datastore data required
    *  when increasing datastore capacity operation is performed
    */
   @ModelMetadata(
         type = "Datastore",
         propertyNamespace = "datastore",
         property = "increaseDatastoreDetailsData")
   public IncreaseDatastoreDetailsData getIncreaseDatastoreDetailsData(
         ManagedObjectReference dsRef) throws Exception {
      // Only the datastore info is needed, because the details object is built from its VMFS form.
      Map<String, Object> queryResult = QueryExecutorUtil.requestProperties(
            _queryExecutor, dsRef, new String[] { DATASTORE_INFO_PROPERTY });

      Info dsInfo = (Info) queryResult.get(DATASTORE_INFO_PROPERTY);
      if (dsInfo != null && dsInfo instanceof VmfsDatastoreInfo) {
         return new IncreaseDatastoreDetailsData((VmfsDatastoreInfo) dsInfo);
      }

      // Non-VMFS datastores and a missing info are both rejected with an exception that names the
      // datastore.
      throw new IllegalArgumentException(String.format(
            "Cannot retrieve vmfs data for datastore %s", dsRef));
   }

   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "datastore",
         property = "vmfsExtentsMultipathingInfo")
   public VmfsExtentMultipathingInfo[] getVmfsExtentsMultipathingInfo(
         ManagedObjectReference hostRef,
         ManagedObjectReference dsRef) throws Exception {

      // The host property takes the datastore reference as its parameter, so the answer is
      // specific to this host and datastore pair.
      DeviceMultipathingInfo[] deviceMultipathingInfos = (DeviceMultipathingInfo[]) QueryExecutorUtil
            .requestPropertyWithParam(
                  _queryExecutor,
                  _querySpecBuilder,
                  hostRef,
                  EXTENTS_MULTIPATHING_INFO,
                  dsRef);
      // A null answer becomes an empty array, and null entries are skipped below, so the result
      // can be shorter than the answer.
      if (deviceMultipathingInfos == null) {
         return new VmfsExtentMultipathingInfo[0];
      }

      List<VmfsExtentMultipathingInfo> result = new ArrayList<VmfsExtentMultipathingInfo>();
      for (DeviceMultipathingInfo deviceMultipathingInfo : deviceMultipathingInfos) {
         if (deviceMultipathingInfo != null) {
            result.add(VmfsExtentMultipathingInfo.newInstance(deviceMultipathingInfo));
         }
      }

      return result.toArray(new VmfsExtentMultipathingInfo[result.size()]);
   }

   @ModelMetadata(
         type = "Datastore",
         propertyNamespace = "datastore",
         property = "nfsDeviceBackingData")
   public PropertyValueData[] getNfsDeviceBackingData(ManagedObjectReference dsRef)
         throws Exception {
      // Reads the info through the executor's direct single-property call.
      Info dsInfo = (Info) _queryExecutor.getProperty(dsRef, DATASTORE_INFO_PROPERTY);
      if (dsInfo instanceof NasDatastoreInfo) {
         NasVolume nasDsInfo = ((NasDatastoreInfo) dsInfo).getNas();
         if (nasDsInfo != null) {
            // When a NAS volume is present there are always two rows: the server row first, then
            // the folder row.
            PropertyValueData[] result = new PropertyValueData[2];
            // For type NFS41 the remoteHostNames array is joined one name per line under the
            // plural header; any other NAS type shows the single remoteHost.
            if ("NFS41".equals(nasDsInfo.type)) {
               result[0] = PropertyValueData.newInstance(
                     StorageStringUtil
                           .getString(
                                 "datastore.manage.deviceBacking.nfs.serverPluralColumnHeader"),
                     StringUtils.join(nasDsInfo.getRemoteHostNames(), "\n"));
            } else {
               result[0] = PropertyValueData.newInstance(
                     StorageStringUtil
                           .getString(
                                 "datastore.manage.deviceBacking.nfs.serverColumnHeader"),
                     nasDsInfo.remoteHost);
            }

            result[1] = PropertyValueData.newInstance(
                  StorageStringUtil
                        .getString("datastore.manage.deviceBacking.nfs.folderColumnHeader"),
                  nasDsInfo.remotePath);
            return result;
         }
      }

      // Non-NAS datastores, and NAS info without a volume, yield no rows.
      return new PropertyValueData[0];
   }

   @ModelMetadata(
         type = "Datastore",
         propertyNamespace = "datastore",
         property = "haHeartbeatAffectedClusters")
   public ClusterInfoItem[] getHaHeartbeatAffectedClusters(
         ManagedObjectReference dsRef,
         HeartbeatDatastoreSpec heartbeatDatastoreSpec) throws Exception {

      List<ClusterInfoItem> affectedClusters = new ArrayList<ClusterInfoItem>();

      // Hosts the caller intends to remove; the steps below narrow down the HA clusters whose
      // heartbeat setup may be affected once these hosts are gone.
      ManagedObjectReference[] hostRefs = heartbeatDatastoreSpec.hostsToRemove;

      final String[] dsPropertyNames = new String[] {
            LOCAL_DATASTORE_PROP, DATASTORE_TYPE_PROPERTY };

      // Reads the datastore type and VMFS local flag in one query; the first item is taken to be
      // this datastore.
      com.vmware.cis.data.api.ResultSet currentDsResultSet =
            _queryService.select(dsPropertyNames)
            .from(Datastore.class.getSimpleName())
            .where("@modelKey", ComparisonOperator.EQUAL, dsRef)
            .fetch();

      ResourceItem currentDsProperties = currentDsResultSet.getItems().get(0);
      String currentDsType = ((String) currentDsProperties.get(DATASTORE_TYPE_PROPERTY))
            .toLowerCase();
      // The local flag is read only for VMFS, so other types stay non-local. Example: an NFS
      // datastore skips the lookup and continues to the cluster checks.
      Boolean isLocal = false;
      if (FileSystemVolume.FileSystemType.VMFS.toString().toLowerCase()
            .equals(currentDsType)) {
         isLocal = (Boolean) currentDsProperties.get(LOCAL_DATASTORE_PROP);
      }

      // A local datastore is not treated as a heartbeat datastore
      if (isLocal != null && isLocal) {
         return affectedClusters.toArray(new ClusterInfoItem[affectedClusters.size()]);
      }

      final String[] clusterPropertyValues = new String[] { "name", CONFIGURATION_DAS_CONFIG };

      // Fetches the name and HA configuration of every cluster related to this datastore; this
      // result set is reused below for the remaining clusters' properties.
      com.vmware.cis.data.api.ResultSet clusterPropertiesResultSet = 
            _queryService.select(clusterPropertyValues)
            .from(ClusterComputeResource.class.getSimpleName())
            .where(
                  new PropertyPredicate(
                        DATASTORE_RELATION,
                        ComparisonOperator.EQUAL,
                        dsRef))
            .fetch();

      // Only clusters whose HA configuration exists and is enabled are kept; when none are left,
      // no cluster is affected.
      List<ManagedObjectReference> clusterRefs =
            filterClustersWithDisabledHa(clusterPropertiesResultSet);
      if (clusterRefs.size() == 0) {
         return affectedClusters.toArray(new ClusterInfoItem[affectedClusters.size()]);
      }

      // For each HA-enabled cluster, find its hosts that have the datastore mounted
      // and accessible
      Map<ManagedObjectReference, List<ManagedObjectReference>> clusterHostsForCurrentDs =
            getClusterHostsForDs(
                  _queryService,
                  dsRef,
                  clusterRefs);

      List<ManagedObjectReference> hostRefsList = Arrays.asList(hostRefs);
      // Keeps the clusters in which every host that mounts the datastore and can reach it is in
      // the removal list. Example: hosts {h1, h2} with removal list [h1] drop the cluster, while
      // removal list [h1, h2] keeps it.
      clusterRefs = filterClustersWithHaDsRemaining(
            clusterHostsForCurrentDs,
            hostRefsList);
      if (clusterRefs.size() == 0) {
         return affectedClusters.toArray(new ClusterInfoItem[affectedClusters.size()]);
      }

      // Keep the properties of the remaining clusters only
      Map<ManagedObjectReference, ResourceItem> clusterProps =
            new HashMap<ManagedObjectReference, ResourceItem>();
      // Filtering the items already fetched avoids a second query for names and HA configuration.
      for (ResourceItem clusterItem : clusterPropertiesResultSet.getItems()) {
         if (clusterRefs.contains(clusterItem.getKey())) {
            clusterProps.put((ManagedObjectReference) clusterItem.getKey(), clusterItem);
         }
      }

      List<HeartbeatRequirement> clustersHeartbeatReqirements = new ArrayList<HeartbeatRequirement>();

      // The order matters: the explicit pass removes its clusters from clusterProps, so the auto
      // pass sees only clusters without an explicit heartbeat datastore.
      filterClustersWithExplicitHearthbeatDs(clusterProps, clustersHeartbeatReqirements);
      if (clusterProps.size() != 0) {
         filterClustersWithAutoHearthbeatDs(_queryService, clusterProps,
                  clustersHeartbeatReqirements);
      }

      for (HeartbeatRequirement req : clustersHeartbeatReqirements) {
         // HeartbeatRequirement decides for each cluster whether this datastore affects it; only
         // the cluster name is reported back.
         if (req.isHeartbeatAffected(dsRef)) {
            ClusterInfoItem clusterInfoItem = new ClusterInfoItem();
            clusterInfoItem.name = req.clusterName;
            affectedClusters.add(clusterInfoItem);
         }
      }

      return affectedClusters.toArray(new ClusterInfoItem[affectedClusters.size()]);
   }

   @ModelMetadata(
      type = { "Folder", "Datacenter", "ClusterComputeResource", "HostSystem" },
      propertyNamespace = "datastore",
      property = "filteredStorageContainerInfos")
   public StorageContainerInfoItem[] getFilteredStorageContainerInfos(ManagedObjectReference moRef) {
      // Storage container info for the object; a null or empty value means there is nothing to
      // offer.
      StorageContainerInfo[] containers = 
            (StorageContainerInfo[]) QueryServiceUtil.queryProperty(_queryService, moRef,
                  STORAGE_CONTAINERS_INFO);
      
      if(ArrayUtils.isEmpty(containers)) {
         return new  StorageContainerInfoItem[0];
      } 
      
      containers = filterInapplicableContainers(containers);
      
      if(ArrayUtils.isEmpty(containers)) {
         return new  StorageContainerInfoItem[0];
      }
      
      // Hosts on which a datastore can be created for this object; each container is checked
      // against this list.
      HostData[] availableHosts = (HostData[])
            QueryServiceUtil.queryProperty(_queryService, moRef,
                  STORAGE_AVAILABLE_HOSTS_FOR_CREATE_DATASTORE);
      
      ArrayList<StorageContainerInfoItem> filtered = new ArrayList<StorageContainerInfoItem>();
      
      for (StorageContainerInfo storageContainer : containers) {
         // Containers mounted on every available host are left out. Example: with available hosts
         // h1 and h2, a container on [h1] is returned and one on [h1, h2, h3] is not.
         if(!isContainerMountedToAllHosts(storageContainer, availableHosts)) {
            filtered.add(StorageContainerInfoItem.getInstance(storageContainer));
         }
      }
      
      return filtered.toArray(new  StorageContainerInfoItem[filtered.size()]);
   } 

   /**
    * Drops entries without a storage container and those that H5StorageUtil classifies as vSAN or
    * I/O filter containers; the rest keep their order.
    */
   private StorageContainerInfo[] filterInapplicableContainers(
         StorageContainerInfo[] containerInfos) {
      ArrayList<StorageContainerInfo> result =
            new ArrayList<StorageContainerInfo>();
      for (StorageContainerInfo containerInfo : containerInfos) {
         StorageContainer container = containerInfo.storageContainer;
         if (container != null && !H5StorageUtil.isVsanContainer(container) 
               && !H5StorageUtil.isIoFilterContainer(container)) { 
            result.add(containerInfo);
         }
      }

      return result.toArray(new StorageContainerInfo[result.size()]);
   }
   
   private boolean isContainerMountedToAllHosts(StorageContainerInfo container,
         HostData[] availableHosts) {
      // A container with no hosts counts as not mounted everywhere, so it stays in the list.
      if (ArrayUtils.isEmpty(container.hosts)) {
         return false;
      }

      List<ManagedObjectReference> hostDataRefs = new ArrayList<ManagedObjectReference>(availableHosts.length);

      for (HostData host : availableHosts) {
         hostDataRefs.add(host.hostRef);
      }

      // Checks that the container's hosts include every available host; with no available hosts
      // this holds for any container that has hosts, so all such containers are filtered out.
      return Arrays.asList(container.hosts).containsAll(hostDataRefs);
   }
   
   /*
    * Identify clusters with explicitly selected heartbeat datastore.
    */
   private static void filterClustersWithExplicitHearthbeatDs(
         Map<ManagedObjectReference, ResourceItem> clusterProps,
         List<HeartbeatRequirement> clustersHeartbeatReqirements) {
      // Removing through the iterator lets clusters with an explicit heartbeat datastore leave
      // clusterProps while the map is being traversed.
      Iterator<Entry<ManagedObjectReference, ResourceItem>> it =
            clusterProps.entrySet().iterator();

      while (it.hasNext()) {
         Entry<ManagedObjectReference, ResourceItem> entry = it.next();
         // The configuration is non-null here because filterClustersWithDisabledHa kept only
         // clusters with an enabled configuration.
         DasConfigInfo dasConfigInfo =
               (DasConfigInfo) entry.getValue().get(CONFIGURATION_DAS_CONFIG);

         if (dasConfigInfo.heartbeatDatastore != null) {
            // The configured heartbeat datastores become this cluster's requirement list, and the
            // name and HA configuration are copied from the fetched item.
            clustersHeartbeatReqirements.add(new HeartbeatRequirement(
                  entry.getKey(),
                  Arrays.asList(dasConfigInfo.heartbeatDatastore),
                  dasConfigInfo,
                  (String) entry.getValue().get("name")));
            it.remove();
         }
      }
   }

   /*
    * Identify clusters with automatically selected heartbeat datastore.
    */
   private static void filterClustersWithAutoHearthbeatDs(QueryService queryService,
         Map<ManagedObjectReference, ResourceItem> clusterProps,
         List<HeartbeatRequirement> clustersHeartbeatReqirements) {
      // Take the clusters without an explicit heartbeat datastore and collect their
      // non-local datastores as heartbeat datastore candidates.
      Set<ManagedObjectReference> dsClusterRefs = new HashSet<ManagedObjectReference>();
      // After this loop clusterProps is empty, because the explicit pass already removed every
      // cluster whose heartbeat datastore is set.
      Iterator<Entry<ManagedObjectReference, ResourceItem>> it =
            clusterProps.entrySet().iterator();

      while (it.hasNext()) {
         Entry<ManagedObjectReference, ResourceItem> entry = it.next();
         DasConfigInfo dasConfigInfo =
               (DasConfigInfo) entry.getValue().get(CONFIGURATION_DAS_CONFIG);
         if (dasConfigInfo.heartbeatDatastore == null) {
            dsClusterRefs.add(entry.getKey());
            it.remove();
         }
      }

      // Holds one requirement per cluster, filled with candidate datastores as they are found.
      Map<ManagedObjectReference, HeartbeatRequirement> heartbeatRequirementMap =
            new HashMap<ManagedObjectReference, HeartbeatRequirement>();

      // Refetches the datastores, HA configuration and name for the collected clusters only.
      com.vmware.cis.data.api.ResultSet allClusterDatastoresResultSet =
            queryService
                  .select(DATASTORE_RELATION, CONFIGURATION_DAS_CONFIG, "name")
                  .from(ClusterComputeResource.class.getSimpleName())
                  .where(
                        new PropertyPredicate(
                              "@modelKey",
                              ComparisonOperator.IN,
                              dsClusterRefs))
                  .fetch();

      // Collect all cluster datastores so their properties are queried only once
      Set<ManagedObjectReference> allClusterDatastoresMors =
            new HashSet<ManagedObjectReference>();

      // Maps each cluster to its item, so a datastore's cluster list can be matched back to the
      // clusters of this pass.
      Map<ManagedObjectReference, ResourceItem> clusterResourceItems =
            new HashMap<ManagedObjectReference, ResourceItem>();
      for (ResourceItem resourceItem : allClusterDatastoresResultSet.getItems()) {
         clusterResourceItems.put((ManagedObjectReference) resourceItem.getKey(),
               resourceItem);
         allClusterDatastoresMors.addAll(Arrays
               .asList((ManagedObjectReference[]) resourceItem
                     .get(DATASTORE_RELATION)));
      }

      // This result holds all cluster datastores, local ones included; the local and type filters
      // are applied in the loop below.
      com.vmware.cis.data.api.ResultSet nonLocalDatastores =
            queryService
                  .select("cluster", DATASTORE_TYPE_PROPERTY, LOCAL_DATASTORE_PROP)
                  .from(Datastore.class.getSimpleName())
                  .where(
                        new PropertyPredicate("@modelKey",
                              ComparisonOperator.IN,
                              allClusterDatastoresMors))
                  .fetch();

      // Add each non-local VMFS, NFS, NFS41 or VVOL datastore as a heartbeat candidate
      // of every collected cluster it belongs to
      for (ResourceItem resourceItem : nonLocalDatastores.getItems()) {
         // A datastore's cluster property may list clusters outside this pass; these are skipped
         // through the clusterResourceItems lookup.
         ManagedObjectReference[] clusterRefs =
               (ManagedObjectReference[]) resourceItem.get("cluster");
         if (clusterRefs == null) {
            continue;
         }
         
         for (ManagedObjectReference clusterRef : clusterRefs) {
            ResourceItem clusterResourceItem = clusterResourceItems.get(clusterRef);
            if (clusterResourceItem == null) {
               continue;
            }

            String datastoreType = (String) resourceItem.get(DATASTORE_TYPE_PROPERTY);
            datastoreType = datastoreType.toLowerCase();
            // A missing local flag counts as non-local, so datastores without a VMFS local flag
            // are not excluded by it.
            Boolean isLocal = false;
            if (resourceItem.get(LOCAL_DATASTORE_PROP) != null) {
               isLocal = (Boolean) resourceItem.get(LOCAL_DATASTORE_PROP);
            }

            if ((!isLocal)
                  && (FileSystemVolume.FileSystemType.VMFS.toString().toLowerCase()
                        .equals(datastoreType)
                        || FileSystemVolume.FileSystemType.NFS.toString().toLowerCase()
                              .equals(datastoreType)
                        || FileSystemVolume.FileSystemType.NFS41.toString()
                              .toLowerCase().equals(datastoreType)
                        || FileSystemVolume.FileSystemType.VVOL.toString().toLowerCase()
                              .equals(datastoreType))) {

               // A new requirement is built on every match but stored only for a cluster's first
               // candidate, and later candidates are added to the stored one. Example: datastores
               // d1 and d2 in cluster C give one requirement for C listing [d1, d2].
               HeartbeatRequirement req = new HeartbeatRequirement(clusterRef,
                     new ArrayList<ManagedObjectReference>(),
                     (DasConfigInfo) clusterResourceItem.get(CONFIGURATION_DAS_CONFIG),
                     (String) clusterResourceItem.get("name"));
               if (heartbeatRequirementMap.get(clusterRef) == null) {
                  heartbeatRequirementMap.put(clusterRef, req);
               }
               heartbeatRequirementMap.get(clusterRef).heartbeatDatastores.add(
                     (ManagedObjectReference) resourceItem.getKey());
            }
         }
      }

      clustersHeartbeatReqirements.addAll(heartbeatRequirementMap.values());
   }

   /**
    * Keeps clusters whose HA configuration is present and enabled; a cluster without a
    * configuration counts as disabled.
    */
   private static List<ManagedObjectReference> filterClustersWithDisabledHa(
         com.vmware.cis.data.api.ResultSet clustersResultSet) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();

      for (ResourceItem clusterItem : clustersResultSet.getItems()) {
         DasConfigInfo configInfo =
               (DasConfigInfo) clusterItem
                     .get(CONFIGURATION_DAS_CONFIG);

         if (configInfo != null && configInfo.enabled) {
            result.add((ManagedObjectReference) clusterItem.getKey());
         }
      }
      return result;
   }

   /**
    *
    * @param clusterHostsForCurrentDs an enumaration containing the cluster refs with it's hosts.
    *           hosts that are managed by the cluster but the currently watched datastore
    *           is not mounted to them, are not included
    * @param hostRefsList the MoRefs of hosts to be removed
    * @return clusterRefs whose hosts with the datastore are all among the hosts to be removed
    */
   private static List<ManagedObjectReference> filterClustersWithHaDsRemaining(
         Map<ManagedObjectReference, List<ManagedObjectReference>> clusterHostsForCurrentDs,
         List<ManagedObjectReference> hostRefsList) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();

      // Keep the clusters in which every host that has the datastore is going to be removed
      for (Entry<ManagedObjectReference, List<ManagedObjectReference>> entry : clusterHostsForCurrentDs
            .entrySet()) {

         List<ManagedObjectReference> clusterHosts = entry.getValue();
         // An empty host list is contained in any removal list, so a cluster none of whose hosts
         // has an accessible mount is kept.
         boolean containsAllHosts = hostRefsList.containsAll(clusterHosts);
         if (containsAllHosts) {
            result.add(entry.getKey());
         }
      }

      return result;
   }

   /**
    * Builds a map from each cluster to its hosts that have the datastore mounted and accessible,
    * in three steps: find the cluster hosts related to the datastore, read the datastore's host
    * mounts, then group the hosts by parent cluster.
    */
   private Map<ManagedObjectReference, List<ManagedObjectReference>> getClusterHostsForDs(
         QueryService queryService,
         ManagedObjectReference dsRef,
         List<ManagedObjectReference> clusterRefs) {
      Map<ManagedObjectReference, List<ManagedObjectReference>> result =
            new HashMap<ManagedObjectReference, List<ManagedObjectReference>>();

      // Hosts whose parent is one of the clusters and that are related to dsRef; a cluster with no
      // such host never gets an entry in the result.
      com.vmware.cis.data.api.ResultSet rs =
            queryService.select("@modelKey", "parent")
            .from(HostSystem.class.getSimpleName())
            .where(
                  LogicalOperator.AND,
                  new PropertyPredicate[] {
                        new PropertyPredicate("parent",
                              ComparisonOperator.IN,
                              clusterRefs),
                        new PropertyPredicate("datastore",
                              ComparisonOperator.EQUAL,
                              dsRef) }).fetch();

      List<ManagedObjectReference> allClusterHostsForDs =
            new ArrayList<ManagedObjectReference>();
      for (ResourceItem resourceItem : rs.getItems()) {
         allClusterHostsForDs.add((ManagedObjectReference) resourceItem
               .getKey());
      }

      // Reads the datastore's host mount array, restricted through the hostKey predicate to the
      // cluster hosts found above.
      com.vmware.cis.data.api.ResultSet rs2 =
            queryService.select("host")
            .from(Datastore.class.getSimpleName())
            .where(
                  LogicalOperator.AND,
                  new PropertyPredicate[] {
                        new PropertyPredicate("@modelKey",
                              ComparisonOperator.EQUAL,
                              dsRef),
                        new PropertyPredicate(DS_MOUNTED_HOST_KEYS_PROP,
                              ComparisonOperator.IN,
                              allClusterHostsForDs) }).fetch();
      List<ManagedObjectReference> filteredHosts =
            new ArrayList<ManagedObjectReference>();
      for (ResourceItem resourceItem : rs2.getItems()) {
         // Only the host property is selected, so it is the first property value of each item.
         HostMount[] hostMounts = (HostMount[]) resourceItem.getPropertyValues().get(0);

         for (HostMount currentHostMount : hostMounts) {
            // A host counts only if its mount is both accessible and mounted.
            if (currentHostMount.getMountInfo().getAccessible()
                  && currentHostMount.getMountInfo().getMounted()) {
               filteredHosts.add(currentHostMount.getKey());
            }
         }
      }

      // Reuse the list already created for a cluster, as a cluster may have several hosts
      for (ResourceItem resourceItem : rs.getItems()) {
         ManagedObjectReference clusterRef =
               (ManagedObjectReference) resourceItem.get("parent");
         // Each cluster gets a list on its first host even when no host passes the mount filter,
         // and that empty list is later treated as fully covered by the removal check.
         if (result.get(clusterRef) == null) {
            result.put(clusterRef,
                  new ArrayList<ManagedObjectReference>());
         }

         ManagedObjectReference currentHostRef = (ManagedObjectReference) resourceItem
               .getKey();

         // Add the host in this cluster to that cluster's list of hosts only if it has
         // the current datastore mounted and accessible
         if (filteredHosts.contains(currentHostRef)) {
            result.get(clusterRef).add(currentHostRef);
         }
      }

      return result;
   }
   @ModelMetadata(
       type = "Datastore",
       propertyNamespace = "datastore",
       property = "isMultipleFilesDownloadSupported")
   public boolean getIsMultipleFilesDownloadSupported(
         ManagedObjectReference datastore) throws Exception {
      // True when the datastore reports at least one host mount; null and empty both give false.
      HostMount[] hostMounts = (HostMount[]) QueryServiceUtil.queryProperty(_queryService,
            datastore, HOST_MOUNT_PROPERTY);
      return !ArrayUtils.isEmpty(hostMounts);
   }
   
   @ModelMetadata(
       type = "Datastore",
       propertyNamespace = "datastore",
       property = "clusteredVmdkEnabledPoweredOnVMsInfo")
   public VirtualMachinesInVmdkClusterInfo getClusteredVmdkEnabledPoweredOnVMsInfo(
         ManagedObjectReference datastoreMor)
               throws Exception {
      
      VirtualMachinesInVmdkClusterInfo info = new VirtualMachinesInVmdkClusterInfo();
      ManagedObjectReference[] vms = 
            getClusteredVmdkEnabledPoweredOnVMs(datastoreMor);
      // Names are looked up only for the VMs returned by the datastore property.
      info.vms = getVmdkVmInformation(_queryExecutor, vms);
      // Compares the number of requested VMs with the number of names returned, so fewer names
      // give false. Example: 3 VMs with 2 names give false, while no VMs give 0 == 0, which is
      // true.
      info.hasPrivilegesForAllVms = (vms.length == info.vms.length);
      
      return info;
   }
   
   /**
    * Returns the virtual machines reported by the datastore's clustered VMDK
    * powered-on VMs property, or an empty array if there are none.
    */
   private ManagedObjectReference[] getClusteredVmdkEnabledPoweredOnVMs(
         ManagedObjectReference datastoreRef)
               throws Exception {
      ManagedObjectReference[] vms = 
            (ManagedObjectReference[]) QueryExecutorUtil.requestProperty(
                  _queryExecutor,
                  datastoreRef,
                  CLUSTERED_VMDK_VMS_PROPERTY);
      
      // A null property value becomes an empty array, so callers can read its length without a
      // null check.
      if (vms == null) {
         return new ManagedObjectReference[0];
      }
      
      return vms;
   }
   
   /**
    * Queries vim for the names of the given managed object references
    * and creates VmdkVirtualMachineInfo objects out of the results.
    */
   private static VmdkVirtualMachineInfo[] getVmdkVmInformation(
         QueryExecutor queryExecutor, ManagedObjectReference[] vms) {
      // No references means no request is made.
      if (null == vms || vms.length == 0) {
         return new VmdkVirtualMachineInfo[0];
      }
      
      List<VmdkVirtualMachineInfo> vmInfos = new ArrayList<VmdkVirtualMachineInfo>();
      try {
         // One batched request reads the name of every VM; the results follow the map's iteration
         // order, not the input order.
         Map<ManagedObjectReference, Object> vmNamesByMor = QueryExecutorUtil
               .requestPropertyForMultipleObjects(queryExecutor, vms, VM_NAME_PROPERTY);

         // Iterate over the matching VM's and construct the information objects
         for (Entry<ManagedObjectReference, Object> vmAndNamePair : vmNamesByMor
               .entrySet()) {
            vmInfos.add(new VmdkVirtualMachineInfo((String) vmAndNamePair.getValue()));
         }
         
      } catch (Exception e) {
         // A failed request is logged and whatever was collected is returned, so for a non-empty
         // input the caller's count comparison gives false.
         _logger.error("Error while querying virtual machines", e);
      }
      
      return vmInfos.toArray(new VmdkVirtualMachineInfo[0]);
   }
   
}
