/*
 * Supplies storage properties to the client's data layer. Each annotated getter computes one model
 * property for a folder, host, datacenter or cluster. Datastore lists are fetched through the
 * QueryService, filtered by the Datastore.FileManagement privilege and turned into locator or copy
 * items. Host lists come from the QueryExecutor, with a constraint chosen by the type of the given
 * object. Swap-to-SSD data joins a host's SSD VMFS datastores with its cache configuration.
 * Several queries are read back by position, so the order of selected properties must match the
 * indexes used to read them.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.CacheConfigurationManager.CacheConfigurationInfo;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.QueryExecutorUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.storage.data.datastore.DatastoreCopyItem;
import com.vmware.vsphere.client.h5.storage.data.datastore.DatastoreLocatorData;
import com.vmware.vsphere.client.h5.storage.data.host.HostData;
import com.vmware.vsphere.client.h5.storage.data.host.HostSwapToSsdData;
import com.vmware.vsphere.client.h5.storage.data.host.HostSwapToSsdData.DatastoreItem;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;
import com.vmware.vsphere.client.vm.api.model.provisioning.VirtualDiskFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoragePropertyProvider implements PropertyProviderBean {

   /**
    * Host property names. getAvailableHostsForCreateDatastore requests them through the
    * QueryExecutor and looks them up again by the same strings in each result's property map; the
    * two privilege strings are checked against a host's granted privileges.
    */
   private static final String NAME_PROPERTY = "name";
   private static final String HOST_POWER_STATE_PROPERTY = "runtime.powerState";
   private static final String HOST_CONNECTION_STATE_PROPERTY = "runtime.connectionState";
   private static final String HOST_CLUSTER_NAME = "hostClusterName";
   private static final String HOST_STORAGE_PRIVILEGE = "Host.Config.Storage";
   private static final String HOST_ADVANCED_CONFIG_PRIVILEGE = "Host.Config.AdvancedConfig";
   private static final String HOST_CAPABILITY = "capability";
   private static final String HOST_VERSION_PROPERTY = "config.product.version";
   private static final String HOST_CACHE_CONFIGURATION_INFO = "hostCacheConfigurationInfo";
   private static final String HOST_VNICS = "config.network.vnic";

   /**
    * Datastore property names for QueryService selects. getSsdDatastoresForHost reads values back
    * by these names, while queryForDatastoreProperties and getDatastoresInVc are read back by
    * position.
    */
   private static final String DATASTORE_ACCESSIBLE_PROPERTY = "summary/accessible";
   private static final String DATASTORE_CAPACITY_PROPERTY = "summary/capacity";
   private static final String DATASTORE_FREESPACE_PROPERTY = "info/freeSpace";
   private static final String DATASTORE_TYPE_PROPERTY = "summary/type";
   private static final String DATASTORE_SSD_PROPERTY = "info/vmfs/ssd";
   private static final String DATASTORE_HOST_MOUNT_PROPERTY = "hostMount";
   private static final String DATASTORE_HOST_KEY_PROPERTY = "hostKey";
   private static final String DATASTORE_NAME_PROPERTY = "info.name";
   private static final String DATASTORE_PROVISIONED_SPACE_PROPERTY = "provisionedSpace";
   private static final String DATASTORE_THIN_PROVISIONED_SUPPORTED_PROPERTY = "thinProvisioningSupported";
   private static final String DATASTORE_MULTIPLE_HOST_ACCESS_PROPERTY = "summary/multipleHostAccess";
   private static final String DATASTORE_VSTORAGE_PROPERTY = "vStorageSupport";
   private static final String DATASTORE_VSTORAGE_SUPPORTED_PROPERTY = "vStorageSupported";
   private static final String DATASTORE_VMFS_VERSION_PROPERTY = "info/vmfs/majorVersion";

   /**
    * Requested per host in getAvailableHostsForCreateDatastore and passed on as a Boolean, which
    * is null when the host reports no value.
    */
   public static final String HOST_IN_DOMAIN_PROPERTY = "inDomain";

   // Types
   private static final String VMFS_DS_TYPE = "VMFS";

   /**
    * A datastore appears in allDatastoresInfo or datastoresInVc only when the user holds this
    * privilege on it.
    */
   private static final String DATASTORE_FILE_MANAGEMENT_PRIVILEGE = "Datastore.FileManagement";
   /**
    * Compared with the summary/type value. getFormattedDatastoreType matches every type ignoring
    * case, but getSupportedFormats matches VVOL and vsan exactly and only NFS and NFS41 ignoring
    * case. VMFS_DS_TYPE, with the same value, is the one used as a query predicate.
    */
   private static final String VMFS_TYPE = "VMFS";
   private static final String VVOL_TYPE = "VVOL";
   private static final String NFS41_TYPE = "NFS41";
   private static final String NFS3_TYPE = "NFS";
   private static final String NAS_TYPE = "NAS";
   private static final String VSAN_TYPE = "vsan";

   /**
    * All three helpers are set once in the constructor and shared by every getter.
    */
   private QueryExecutor _queryExecutor;
   private QuerySpecBuilder _querySpecBuilder;
   private QueryService _queryService;
   private static final Log _logger = LogFactory
         .getLog(StoragePropertyProvider.class);

   public StoragePropertyProvider(QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder,
         QueryServiceFactory queryServiceFactory) {
      this._queryExecutor = queryExecutor;
      this._querySpecBuilder = querySpecBuilder;
      // The QueryService is obtained once here, so the factory must be non-null when the provider
      // is built.
      this._queryService = queryServiceFactory.getQueryService();
   }

   @ModelMetadata(type = "Folder", propertyNamespace = "storage", property = "allDatastoresInfo")
   public List<DatastoreLocatorData> getAllDatastoresInfo(
         ManagedObjectReference rootFolder) throws Exception {
      // Hardware acceleration is judged over every accessible datastore before the privilege
      // filter runs. A datastore the user cannot see can therefore still restrict the disk formats
      // offered for NFS datastores.
      List<ResourceItem> datastoreInfos = queryForDatastoreProperties(rootFolder);
      final boolean hasHardwareAcceleration = hasHardwareAccelerationEnabled(datastoreInfos);

      List<DatastoreLocatorData> datastoreItems = new ArrayList<DatastoreLocatorData>();

      for (ResourceItem datastoreInfo : datastoreInfos) {

         // Index 0 is grantedPrivileges because it is selected first in
         // queryForDatastoreProperties.
         if (AuthorizationUtil.isPrivilegeGranted(
               new String[] { DATASTORE_FILE_MANAGEMENT_PRIVILEGE },
               (String[]) datastoreInfo.get(0))) {
            datastoreItems
                  .add(formatDatastoreProperties(datastoreInfo, hasHardwareAcceleration));
         }
      }

      return datastoreItems;
   }

   @ModelMetadata(type = { "HostSystem", "Datacenter", "Folder",
         "ClusterComputeResource" }, propertyNamespace = "storage", property = "availableHostsForCreateDatastore")
   public HostData[] getAvailableHostsForCreateDatastore(
         ManagedObjectReference moRef) throws Exception {
      // grantedPrivileges is requested as a plain literal and read back under the same literal
      // further down.
      String[] properties = new String[] { NAME_PROPERTY,
            HOST_POWER_STATE_PROPERTY, HOST_CONNECTION_STATE_PROPERTY,
            HOST_CLUSTER_NAME, "grantedPrivileges",
            HOST_CAPABILITY, HOST_VERSION_PROPERTY, HOST_IN_DOMAIN_PROPERTY,
            HOST_VNICS };

      QuerySpec querySpec;

      // A host is queried directly. For a folder, the query goes from the folder through "dc" to
      // datacenters and then to their hosts. Any other type, such as a datacenter or cluster, is
      // followed through its "host" relationship.
      if (ManagedObjectUtil.isOfType(moRef, HostSystem.class)) {
         querySpec = _querySpecBuilder.buildQuerySpec(moRef, properties);

      } else {
         Constraint hostConstraint;

         if (ManagedObjectUtil.isOfType(moRef, Folder.class)) {
            Constraint dcForFolderConstraint = _querySpecBuilder
                  .createConstraintForRelationship(moRef, "dc",
                        Datacenter.class.getSimpleName());
            hostConstraint = _querySpecBuilder.createRelationalConstraint(
                  "host", dcForFolderConstraint, true,
                  HostSystem.class.getSimpleName());

         } else {
            hostConstraint = _querySpecBuilder.createConstraintForRelationship(
                  moRef, "host", HostSystem.class.getSimpleName());
         }

         querySpec = _querySpecBuilder.buildQuerySpec(hostConstraint,
               properties);
      }

      ResultSet resultSet = _queryExecutor.getData(querySpec);

      // A missing result set or item list yields an empty array, so callers never receive null.
      if (resultSet == null || resultSet.items == null) {
         return new HostData[0];
      }

      List<HostData> result = new ArrayList<HostData>();

      for (ResultItem item : resultSet.items) {
         Map<String, Object> hostProperties = QueryExecutorUtil
               .mapPropertyNamesToValues(item.properties);

         // Hosts without Host.Config.Storage are still returned; the privilege result only sets a
         // flag on each HostData.
         String[] grantedPrivileges = (String[]) hostProperties
               .get("grantedPrivileges");
         boolean neededPrivilegeMet = AuthorizationUtil.isPrivilegeGranted(
               new String[] { HOST_STORAGE_PRIVILEGE }, grantedPrivileges);

         // Each value is cast to the type the host property is expected to hold. A property the
         // result lacks arrives as null, and a value of any other type would throw
         // ClassCastException here.
         HostData hostData = HostData.newInstance(
               (ManagedObjectReference) item.resourceObject,
               (String) hostProperties.get(NAME_PROPERTY),
               (HostSystem.ConnectionState) hostProperties
                     .get(HOST_CONNECTION_STATE_PROPERTY),
               (HostSystem.PowerState) hostProperties
                     .get(HOST_POWER_STATE_PROPERTY),
               (String) hostProperties.get(HOST_CLUSTER_NAME),
               neededPrivilegeMet,
               (Capability) hostProperties.get(HOST_CAPABILITY),
               (String) hostProperties.get(HOST_VERSION_PROPERTY),
               (Boolean) hostProperties.get(HOST_IN_DOMAIN_PROPERTY),
               (VirtualNic[]) hostProperties.get(HOST_VNICS));

         result.add(hostData);
      }

      return result.toArray(new HostData[result.size()]);
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "storage", property = "hostSwapToSsdData")
   public HostSwapToSsdData getHostSwapToSsdData(
         ManagedObjectReference hostRef) throws Exception {
      // The privilege flag is always set. ssdDatastores is filled only when the privilege is held
      // and the early return below is not taken.
      HostSwapToSsdData result = new HostSwapToSsdData();
      String[] grantedPrivileges = (String[]) QueryServiceUtil.queryProperty(
            _queryService, hostRef, "grantedPrivileges");
      result.hasAdvancedConfigPrivilege = AuthorizationUtil
            .isPrivilegeGranted(new String[] { HOST_ADVANCED_CONFIG_PRIVILEGE },
                  grantedPrivileges);

      // Without the advanced config privilege on the host no datastores are
      // reported
      if (!result.hasAdvancedConfigPrivilege) {
         return result;
      }
      // Holds the VMFS datastores on this host whose ssd flag is true; the list can be empty but
      // never null.
      List<ResourceItem> ssdDatastores = getSsdDatastoresForHost(hostRef);
      CacheConfigurationInfo[] cacheConfigInfo = null;

      // The cache configuration info is only queried when there are ssd
      // datastores
      if (!ssdDatastores.isEmpty()) {
         // Left null when there are no SSD datastores. buildDatastoreItems then returns an empty
         // array, and getCacheConfigurationInfo accepts a null array.
         cacheConfigInfo = (CacheConfigurationInfo[]) QueryServiceUtil.queryProperty(_queryService,
               hostRef, HOST_CACHE_CONFIGURATION_INFO);
      }
      result.ssdDatastores = buildDatastoreItems(hostRef, ssdDatastores,
            cacheConfigInfo);

      return result;
   }

   @ModelMetadata(type = "Folder", propertyNamespace = "storage", property = "datastoresInVc")
   public List<DatastoreCopyItem> getDatastoresInVc(
         ManagedObjectReference rootFolder) throws Exception {
      // Limits the result to accessible datastores whose @instanceUuid equals the root folder's
      // server GUID, so only datastores of that server are listed. The selected order fixes the
      // positions: 0 name, 1 freeSpace, 2 type, 3 grantedPrivileges.
      com.vmware.cis.data.api.ResultSet datastoreInfosResultSet = _queryService
            .select(DATASTORE_NAME_PROPERTY, DATASTORE_FREESPACE_PROPERTY,
                  DATASTORE_TYPE_PROPERTY,
                  "grantedPrivileges")
            .from(Datastore.class.getSimpleName())
            .where(LogicalOperator.AND,
                  new PropertyPredicate("@instanceUuid",
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        rootFolder.getServerGuid()),
                  new PropertyPredicate(DATASTORE_ACCESSIBLE_PROPERTY,
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        Boolean.TRUE)).fetch();
      List<ResourceItem> datastoreInfos = datastoreInfosResultSet.getItems();

      List<DatastoreCopyItem> datastoreCopyItems = new ArrayList<DatastoreCopyItem>();

      for (ResourceItem datastoreInfo : datastoreInfos) {
         // Index 3 is grantedPrivileges, the fourth selected property. Reordering the select above
         // would make this cast fail or test the wrong value.
         if (AuthorizationUtil.isPrivilegeGranted(
               new String[] { DATASTORE_FILE_MANAGEMENT_PRIVILEGE },
               (String[]) datastoreInfo.get(3))) {
            // Positions 0 to 2 give the name, free space and type, in the order the
            // DatastoreCopyItem constructor takes them.
            datastoreCopyItems.add(new DatastoreCopyItem(
                  (ManagedObjectReference) datastoreInfo.getKey(),
                  (String) datastoreInfo.getPropertyValues().get(0),
                  (Long) datastoreInfo.getPropertyValues().get(1),
                  (String) datastoreInfo.getPropertyValues().get(2)));
         }
      }

      return datastoreCopyItems;
   }

   /**
    * Queries VMFS datastores whose hostKey equals the host and keeps only those whose ssd property
    * is exactly Boolean.TRUE. A null or false value drops the datastore, and a null result set or
    * item list gives an empty list.
    */
   private List<ResourceItem> getSsdDatastoresForHost(
         ManagedObjectReference hostRef) {
      com.vmware.cis.data.api.ResultSet datastoresResultSet = _queryService
            .select(NAME_PROPERTY, DATASTORE_ACCESSIBLE_PROPERTY,
                  DATASTORE_CAPACITY_PROPERTY, DATASTORE_FREESPACE_PROPERTY,
                  DATASTORE_HOST_MOUNT_PROPERTY, DATASTORE_SSD_PROPERTY)
            .from(Datastore.class.getSimpleName())
            .where(LogicalOperator.AND,
                  new PropertyPredicate(DATASTORE_TYPE_PROPERTY,
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        VMFS_DS_TYPE),
                  new PropertyPredicate(DATASTORE_HOST_KEY_PROPERTY,
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        hostRef)).fetch();

      List<ResourceItem> ssdDatastores = new ArrayList<ResourceItem>();

      if (datastoresResultSet != null) {
         List<ResourceItem> datastoreItems = datastoresResultSet.getItems();
         if (datastoreItems != null) {
            for (ResourceItem resourceItem : datastoreItems) {
               // Boolean.TRUE.equals handles an absent value. For example, a datastore with no
               // info/vmfs/ssd value gives get() == null, which yields false and drops it without
               // a NullPointerException.
               if (Boolean.TRUE.equals(resourceItem.get(DATASTORE_SSD_PROPERTY))) {
                  ssdDatastores.add(resourceItem);
               }
            }
         }
      }

      return ssdDatastores;
   }

   private static DatastoreItem[] buildDatastoreItems(
         ManagedObjectReference hostRef, List<ResourceItem> ssdDatastores,
         CacheConfigurationInfo[] cacheConfigInfo) {

      // One item per SSD datastore, in the order getSsdDatastoresForHost returned them.
      DatastoreItem[] result = new DatastoreItem[ssdDatastores.size()];

      for (int i = 0; i < result.length; i++) {
         ResourceItem dsRsItem = ssdDatastores.get(i);
         ManagedObjectReference dsRef = (ManagedObjectReference) dsRsItem
               .getKey();
         // Either lookup below may return null. DatastoreItem.newInstance then receives null for
         // the cache info or the host mount instead of failing.
         CacheConfigurationInfo dsCacheConfigInfo = getCacheConfigurationInfo(
               dsRef, cacheConfigInfo);
         // A datastore's hostMount array lists mounts for several hosts; only the entry whose key
         // equals this host is kept.
         HostMount hostMount = getHostMount(hostRef,
               (HostMount[]) dsRsItem.get(DATASTORE_HOST_MOUNT_PROPERTY));

         result[i] = DatastoreItem.newInstance(dsRef,
               (String) dsRsItem.get(NAME_PROPERTY),
               (Long) dsRsItem.get(DATASTORE_CAPACITY_PROPERTY),
               (Long) dsRsItem.get(DATASTORE_FREESPACE_PROPERTY),
               (Boolean) dsRsItem.get(DATASTORE_ACCESSIBLE_PROPERTY),
               hostMount, dsCacheConfigInfo);
      }

      return result;
   }

   /**
    * Linear search matching the datastore reference against each info's key; the first match wins.
    * Returns null when either argument is null or nothing matches.
    */
   private static CacheConfigurationInfo getCacheConfigurationInfo(
         ManagedObjectReference dsRef,
         CacheConfigurationInfo[] cacheConfigInfos) {
      if (dsRef == null || cacheConfigInfos == null) {
         return null;
      }

      for (CacheConfigurationInfo info : cacheConfigInfos) {
         if (dsRef.equals(info.key)) {
            return info;
         }
      }

      return null;
   }

   /**
    * Same first-match linear search as getCacheConfigurationInfo, comparing the host reference
    * with each mount's key.
    */
   private static HostMount getHostMount(ManagedObjectReference hostRef,
         HostMount[] hostMounts) {
      if (hostRef == null || hostMounts == null) {
         return null;
      }

      for (HostMount hostMount : hostMounts) {
         if (hostRef.equals(hostMount.key)) {
            return hostMount;
         }
      }

      return null;
   }

   /**
    * Values come back in select order: 0 grantedPrivileges, 1 name, 2 capacity, 3 freeSpace, 4
    * provisionedSpace, 5 thinProvisioningSupported, 6 multipleHostAccess, 7 vStorageSupport, 8
    * type, 9 vmfs majorVersion, 10 vStorageSupported. formatDatastoreProperties and
    * hasHardwareAccelerationEnabled depend on these indexes.
    */
   private List<ResourceItem> queryForDatastoreProperties(
         ManagedObjectReference rootFolder) {
      return _queryService
            .select("grantedPrivileges",
                  DATASTORE_NAME_PROPERTY, DATASTORE_CAPACITY_PROPERTY,
                  DATASTORE_FREESPACE_PROPERTY,
                  DATASTORE_PROVISIONED_SPACE_PROPERTY,
                  DATASTORE_THIN_PROVISIONED_SUPPORTED_PROPERTY,
                  DATASTORE_MULTIPLE_HOST_ACCESS_PROPERTY,
                  DATASTORE_VSTORAGE_PROPERTY, DATASTORE_TYPE_PROPERTY,
                  DATASTORE_VMFS_VERSION_PROPERTY,
                  DATASTORE_VSTORAGE_SUPPORTED_PROPERTY)
            .from(Datastore.class.getSimpleName())
            .where(LogicalOperator.AND,
                  new PropertyPredicate("@instanceUuid",
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        rootFolder.getServerGuid()),
                  new PropertyPredicate(DATASTORE_ACCESSIBLE_PROPERTY,
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        Boolean.TRUE)).fetch().getItems();
   }

   /**
    * Copies the positional values from queryForDatastoreProperties into a DatastoreLocatorData,
    * then derives the display type, the acceleration label and the disk formats from them.
    */
   private DatastoreLocatorData formatDatastoreProperties(ResourceItem item,
         boolean hasHardwareAcceleration) {
      List<Object> values = item.getPropertyValues();

      DatastoreLocatorData response = new DatastoreLocatorData(
            (ManagedObjectReference) item.getKey());
      response.name = (String) values.get(1);
      response.capacity = (Long) values.get(2);
      response.freeSpace = (Long) values.get(3);
      response.provisionedSpace = (Long) values.get(4);
      response.thinProvisioningSupported = (Boolean) values.get(5);
      response.multipleHostAccess = (Boolean) values.get(6);
      response.hardwareAcceleration = getHardwareAcceleration((String) values
            .get(7));// vStorage
      response.type = (String) values.get(8);// Datastore type
      // Index 9 is passed as a raw Object because the VMFS major version is only turned into text;
      // it is null for datastores that are not VMFS.
      response.formattedType = getFormattedDatastoreType(response.type,
            values.get(9));// vmfs version if exists
      response.vStorageSupported = (Boolean) values.get(10);
      // The formats depend on the exact type string and on the list-wide acceleration flag, not on
      // this datastore's own vStorage value.
      response.diskFormatsAvailable = getSupportedFormats(response.type,
            hasHardwareAcceleration);
      return response;
   }

   /**
    * Maps the vStorage status to a localized label in three ways. The exact vStorageSupported
    * string gives the supported label, and vStorageUnsupported gives the unsupported label. Null
    * or any other string gives the unknown label, for example a datastore that reports no status.
    */
   private String getHardwareAcceleration(String vStorageSupport) {
      boolean hasUnknown = false;
      boolean hasUnsupported = false;
      if (!FileSystemMountInfo.VStorageSupportStatus.vStorageSupported
            .toString().equals(vStorageSupport)) {
         if (FileSystemMountInfo.VStorageSupportStatus.vStorageUnsupported
               .toString().equals(vStorageSupport)) {
            hasUnsupported = true;
         } else {
            hasUnknown = true;
         }
      }
      if (hasUnknown) {
         return StorageStringUtil.getString("vStorage.vStorageUnknown");
      }
      if (hasUnsupported) {
         return StorageStringUtil.getString("vStorage.vStorageUnsupported");
      }
      return StorageStringUtil.getString("vStorage.vStorageSupported");
   }

   private String getFormattedDatastoreType(String dsType,
         Object vmfsMajorVersion) {
      // For example, type "vmfs" with major version 6 yields the version format filled with "6".
      // VMFS with no version yields the generic VMFS label. A type matching none of the branches,
      // including null, is returned unchanged.
      if (VMFS_TYPE.equalsIgnoreCase(dsType)) {
         if (vmfsMajorVersion != null) {
            return StorageStringUtil.getString("vmfsDatastore.version.format",
                  vmfsMajorVersion.toString());
         } else {
            return StorageStringUtil.getString("dsType.vmfs");
         }
      } else if (NFS3_TYPE.equalsIgnoreCase(dsType)) {
         return StorageStringUtil.getString("datastore.nfs3");
      } else if (NFS41_TYPE.equalsIgnoreCase(dsType)) {
         return StorageStringUtil.getString("datastore.nfs41");
      } else if (VSAN_TYPE.equalsIgnoreCase(dsType)) {
         return StorageStringUtil.getString("datastore.vsan");
      } else if (VVOL_TYPE.equalsIgnoreCase(dsType)) {
         return StorageStringUtil.getString("datastore.vvol");
      }
      return dsType;
   }

   /**
    * VVOL offers thin and nativeThick, and vsan offers asDefinedInProfile only. NFS or NFS41
    * offers only thin when acceleration is off. Every other case, including NFS with acceleration
    * and a null type, gets sameAsSource, flat, thick and thin. A type "VSAN" in upper case fails
    * the exact match and gets the four-format list.
    */
   private List<VirtualDiskFormat> getSupportedFormats(String dsType,
         boolean hasHardwareAcceleration) {
      List<VirtualDiskFormat> result = new ArrayList<VirtualDiskFormat>();
      if (VVOL_TYPE.equals(dsType)) {
         result.add(VirtualDiskFormat.thin);
         result.add(VirtualDiskFormat.nativeThick);
         return result;
      }

      if (VSAN_TYPE.equals(dsType)) {
         result.add(VirtualDiskFormat.asDefinedInProfile);
         return result;
      }

      if ((NFS3_TYPE.equalsIgnoreCase(dsType) || NFS41_TYPE
            .equalsIgnoreCase(dsType))
            && !hasHardwareAcceleration) {
         result.add(VirtualDiskFormat.thin);
         return result;
      }

      result.add(VirtualDiskFormat.sameAsSource);
      result.add(VirtualDiskFormat.flat);
      result.add(VirtualDiskFormat.thick);
      result.add(VirtualDiskFormat.thin);

      return result;
   }

   // True only if every datastore reports vStorage as supported.
   private boolean hasHardwareAccelerationEnabled(
         List<ResourceItem> datastoreInfos) {
      // An empty or null list counts as not accelerated, which affects only the NFS branch of
      // getSupportedFormats.
      if (datastoreInfos == null || datastoreInfos.isEmpty()) {
         return false;
      }

      // Index 7 is vStorageSupport. For example, with three datastores where one reports an
      // unknown status, the result is false, and every NFS datastore in the list is offered thin
      // only.
      for (ResourceItem datastoreInfo : datastoreInfos) {
         if (!FileSystemMountInfo.VStorageSupportStatus.vStorageSupported
               .toString().equals(datastoreInfo.getPropertyValues().get(7))) {
            return false;
         }
      }

      return true;
   }

}
