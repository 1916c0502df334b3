/*
 * Computes display-ready Datastore properties on top of a data service. The constructor registers
 * the adapter for the Datastore type. getProperties gathers the requested names and parameters,
 * and getRequestedQueryProps turns them into the raw properties to fetch in one query for all
 * objects. processResultSet then builds each result item by dispatching to one process method per
 * requested property; those methods read the raw values through getPropertyValue.
 * datastoreHostMountInfo and hardwareAccelerationSupported can be narrowed to one host by a
 * HostSystem reference passed as a parameter, and in the hardware case a second query to that host
 * runs for each datastore.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FileSystemVolumeInfo;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.NasDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.ComputedPropertyInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.provisioning.storage.StoragePolicyNameParam;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides computed property values of the "datastore" properties, such as
 * device, storageIoControl, congestionThreshold, congestionThresholdMode and
 * hardwareAccelerationSupported.
 */
public class DatastoreListPropertyProviderAdapter
      implements PropertyProviderAdapter {

   /**
    * Used only by findFileSystemMountByPath, to log a failed host volume query before it returns
    * null.
    */
   private static final Log _logger = LogFactory.getLog(
         DatastoreListPropertyProviderAdapter.class);

   /**
    * Names of the properties this adapter answers, from here down to ACCESS_FORMATTED. Apart from
    * DATASTORE_HW_ACCELERATION_SUPPORTED_ON_ALL, each is listed in getProvidedTypeInfos and
    * handled by a branch in processResultSet, so a new property needs all three places updated.
    */
   private static final String DATASTORE_DEVICE = "device";
   private static final String DATASTORE_STORAGE_IO_CONTROL =
         "storageIoControl";
   private static final String DATASTORE_CONGESTION_THRESHOLD_MODE =
         "congestionThresholdMode";
   private static final String DATASTORE_CONGESTION_THRESHOLD =
         "congestionThreshold";
   private static final String DATASTORE_SPECIFIC_TYPE = "specificType";
   private static final String DATASTORE_UNMOUNTED_FROM_ALL_HOSTS =
         "unmountedFromAllHosts";
   private static final String DATASTORE_HOST_MOUNT_INFO =
         "datastoreHostMountInfo";
   private static final String DATASTORE_HW_ACCELERATION_SUPPORTED =
         "hardwareAccelerationSupported";
   /**
    * Not offered to callers: this is a raw datastore property. It is queried and read only when
    * hardwareAccelerationSupported is requested without a host parameter.
    */
   private static final String DATASTORE_HW_ACCELERATION_SUPPORTED_ON_ALL =
         "vStorageSupported";
   private static final String DATASTORE_STORAGE_POLICY_NAME =
         "storagePolicyName";
   private static final String DATASTORE_PROVISIONED_SPACE =
         "provisionedSpace";
   private static final String DATASTORE_PROVISIONED_SPACE_FORMATTED =
         "provisionedSpaceFormatted";
   private static final String ACCESS_FORMATTED = "accessFormatted";

   /**
    * Raw datastore property paths fetched from the data service. Each process method reads back
    * exactly these names with getPropertyValue, so a path must match between the query set and the
    * lookup.
    */
   private static final String INFO = "info";
   private static final String SUMMARY = "summary";
   private static final String STORAGE_IORM_SUPPORTED =
         "capability.storageIORMSupported";
   private static final String IORM_CONFIG = "iormConfiguration";
   private static final String SUMMARY_TYPE = "summary.type";
   private static final String HOST_MOUNT = "hostMount";
   /**
    * Read by processAccessFormatted as an Integer count of the hosts attached to the datastore.
    */
   private static final String ACCESSIBLE_HOSTS_COUNT = "host._length";

   /**
    * Serves both the main query in getProperties and the per-host volume query in
    * findFileSystemMountByPath.
    */
   private final DataService _dataService;

   /**
    * Creates a new instance of the datastore list property provider adapter
    *
    * @param registry
    *           data service extension registry
    * @param dataService
    *           data service
    */
   public DatastoreListPropertyProviderAdapter(
         DataServiceExtensionRegistry registry, DataService dataService) {
      // Registers the Datastore type info built below, so the registry can route requests for
      // these property names to getProperties.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   /**
    * Builds a single TypeInfo for the Datastore type, listing every property this adapter
    * provides.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = Datastore.class.getSimpleName();
      ti.properties = new String[] { DATASTORE_DEVICE,
            DATASTORE_STORAGE_IO_CONTROL, DATASTORE_CONGESTION_THRESHOLD_MODE,
            DATASTORE_CONGESTION_THRESHOLD, DATASTORE_SPECIFIC_TYPE,
            DATASTORE_UNMOUNTED_FROM_ALL_HOSTS, DATASTORE_HOST_MOUNT_INFO,
            DATASTORE_HW_ACCELERATION_SUPPORTED,
            DATASTORE_STORAGE_POLICY_NAME, DATASTORE_PROVISIONED_SPACE,
            DATASTORE_PROVISIONED_SPACE_FORMATTED, ACCESS_FORMATTED };
      // Declares specificType as computed from summary.type, so that raw property is named as its
      // component.
      ComputedPropertyInfo datastoreSpecificTypeCpi =
            new ComputedPropertyInfo();
      datastoreSpecificTypeCpi.propertyName = DATASTORE_SPECIFIC_TYPE;
      datastoreSpecificTypeCpi.componentProperties =
            new String[] { SUMMARY_TYPE };
      ti.computedProperties = new ComputedPropertyInfo[] {
            datastoreSpecificTypeCpi };
      return new TypeInfo[] { ti };
   }

   /**
    * @see com.vmware.vise.data.query.PropertyProviderAdapter#getProperties(com.vmware.vise.data.query.PropertyRequestSpec)
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request is rejected before any field is read.
      ValidationUtil.paramsNotNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // The property names of all specs are merged into one set, so duplicates collapse. The
      // parameters of all specs go into one flat list; later lookups pick them out by their own
      // propertyName, not by the spec they came from.
      Set<String> reqPropSet = new HashSet<String>();
      List<ParameterSpec> params = new ArrayList<ParameterSpec>();
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
         if (!ArrayUtil.isNullOrEmpty(propSpec.parameters)) {
            params.addAll(Arrays.asList(propSpec.parameters));
         }
      }

      // Example: a request for {device, storageIoControl} yields the query {info,
      // capability.storageIORMSupported, iormConfiguration}. One query covers every requested
      // object.
      String[] queryProps = getRequestedQueryProps(reqPropSet, params);
      QuerySpec query = QueryUtil.buildQuerySpec(objects, queryProps);

      ResultSet propValues = null;
      try {
         // If the query throws, the caller gets a result set holding only the error and no items.
         propValues = QueryUtil.getData(_dataService, query);
      } catch (Exception e) {
         return createErrorResult(e);
      }

      ResultSet resultSet = new ResultSet();
      // An error reported inside the data service result is passed through, while its items are
      // still processed.
      resultSet.error = propValues.error;

      // The output has one item per returned item, in the same order, and each keeps the
      // resourceObject of its source.
      ResultItem[] items = new ResultItem[propValues.items.length];
      int index = 0;

      // Process the results
      for (ResultItem ri : propValues.items) {
         PropertyValue[] computedValues = processResultSet(reqPropSet, ri,
               params);

         ResultItem resItem = new ResultItem();
         resItem.resourceObject = ri.resourceObject;
         items[index] = resItem;

         // set the extracted property values
         resItem.properties = computedValues;
         index++;
      }

      resultSet.items = items;
      return resultSet;
   }

   /**
    * Returns the array of property names which will be queried from the data
    * service
    *
    * @param reqProps
    *           Set containing the requested properties
    * @param params
    *           List of parameters
    * @return the property names to query
    */
   private String[] getRequestedQueryProps(Set<String> reqProps,
         List<ParameterSpec> params) {
      Set<String> queryProps = new HashSet<String>();

      // Several computed properties share raw properties, for example the three storage I/O ones.
      // The set keeps each raw name once.
      if (reqProps.contains(DATASTORE_DEVICE)) {
         queryProps.add(INFO);
      }
      if (reqProps.contains(DATASTORE_STORAGE_IO_CONTROL)) {
         queryProps.add(STORAGE_IORM_SUPPORTED);
         queryProps.add(IORM_CONFIG);
      }
      if (reqProps.contains(DATASTORE_CONGESTION_THRESHOLD_MODE)) {
         queryProps.add(STORAGE_IORM_SUPPORTED);
         queryProps.add(IORM_CONFIG);
      }
      if (reqProps.contains(DATASTORE_CONGESTION_THRESHOLD)) {
         queryProps.add(STORAGE_IORM_SUPPORTED);
         queryProps.add(IORM_CONFIG);
      }
      if (reqProps.contains(DATASTORE_SPECIFIC_TYPE)) {
         queryProps.add(INFO);
         queryProps.add(SUMMARY_TYPE);
      }
      if (reqProps.contains(DATASTORE_UNMOUNTED_FROM_ALL_HOSTS)
            || shouldFetchHostMountInfo(reqProps, params)) {
         queryProps.add(HOST_MOUNT);
      }
      if (reqProps.contains(DATASTORE_HW_ACCELERATION_SUPPORTED)) {
         queryProps.add(hardwareAccelerationSupportedPropertyName(params));
      }
      // Both the raw and the formatted provisioned space are derived from the whole summary
      // object.
      if (reqProps.contains(DATASTORE_PROVISIONED_SPACE)) {
         queryProps.add(SUMMARY);
      }
      if (reqProps.contains(DATASTORE_PROVISIONED_SPACE_FORMATTED)) {
         queryProps.add(SUMMARY);
      }
      if (reqProps.contains(ACCESS_FORMATTED)) {
         queryProps.add(ACCESSIBLE_HOSTS_COUNT);
      }

      return queryProps.toArray(new String[queryProps.size()]);
   }

   /**
    * Takes the data service result set and creates proper PropertyValues
    * according to the requested properties
    *
    * @param reqProps
    *           Set containing the requested properties
    * @param ri
    *           Result item
    * @param params
    *           List of parameters
    * @return the computed property values
    */
   private PropertyValue[] processResultSet(Set<String> reqProps, ResultItem ri,
         List<ParameterSpec> params) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();

      // Values are appended in this fixed order, not in the order they were requested.
      if (reqProps.contains(DATASTORE_DEVICE)) {
         processDevice(ri, results);
      }

      if (reqProps.contains(DATASTORE_STORAGE_IO_CONTROL)) {
         processStorageIoSupported(ri, results);
      }

      if (reqProps.contains(DATASTORE_CONGESTION_THRESHOLD_MODE)) {
         processCongestionThresholdMode(ri, results);
      }

      if (reqProps.contains(DATASTORE_CONGESTION_THRESHOLD)) {
         processCongestionThreshold(ri, results);
      }

      if (reqProps.contains(DATASTORE_SPECIFIC_TYPE)) {
         processSpecificType(ri, results);
      }

      if (reqProps.contains(DATASTORE_UNMOUNTED_FROM_ALL_HOSTS)) {
         processUnmountedFromAllHosts(ri, results);
      }

      // Without a HostSystem parameter, datastoreHostMountInfo gets no entry at all, rather than a
      // null value.
      if (shouldFetchHostMountInfo(reqProps, params)) {
         processHostMountInfo(ri, results, params);
      }

      if (reqProps.contains(DATASTORE_HW_ACCELERATION_SUPPORTED)) {
         processHwAccelerationSupported(ri, results, params);
      }

      // No raw property was queried for this one; the value comes entirely from the request
      // parameters.
      if (shouldFetchStoragePolicyName(reqProps, params)) {
         processStoragePolicyName(ri, results, params);
      }

      if (reqProps.contains(DATASTORE_PROVISIONED_SPACE)) {
         processProvisionedSpace(ri, results, params, false);
      }

      if (reqProps.contains(DATASTORE_PROVISIONED_SPACE_FORMATTED)) {
         processProvisionedSpace(ri, results, params, true);
      }

      if (reqProps.contains(ACCESS_FORMATTED)) {
         processAccessFormatted(ri, results);
      }

      return results.toArray(new PropertyValue[results.size()]);
   }

   /**
    * Starts from the localized not-available text. A NAS datastore becomes
    * "remoteHost:remotePath", for example "nfs01:/export/ds". VMFS and VVOL names come from
    * StorageUtil. Any other info type, or a missing info, keeps the default.
    */
   private void processDevice(ResultItem ri, ArrayList<PropertyValue> propValues) {
      Object datastoreInfo = getPropertyValue(ri, INFO);

      String deviceName = StorageUtil.getLocalizedString("deviceName.na");
      if (datastoreInfo instanceof NasDatastoreInfo) {
         NasDatastoreInfo nasInfo = (NasDatastoreInfo) datastoreInfo;
         if (nasInfo.nas != null) {
            deviceName = nasInfo.nas.remoteHost + ":" + nasInfo.nas.remotePath;
         }
      } else if (datastoreInfo instanceof VmfsDatastoreInfo) {
         VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) datastoreInfo;
         deviceName = StorageUtil.getVmfsDeviceName(vmfsInfo.vmfs);
      } else if (datastoreInfo instanceof VvolDatastoreInfo) {
         VvolDatastoreInfo vvolInfo = (VvolDatastoreInfo) datastoreInfo;
         deviceName = StorageUtil.getVvolDeviceName(vvolInfo.vvolDS);
      }

      propValues.add(createPropValue(DATASTORE_DEVICE, deviceName,
            ri.resourceObject));
   }

   /**
    * Gives one of three texts. When IORM is unsupported the result is "not supported". When it is
    * supported, the result follows config.enabled, and it stays "enabled" if no configuration was
    * returned.
    */
   private void processStorageIoSupported(ResultItem ri,
         ArrayList<PropertyValue> propValues) {
      Boolean ioSupported = (Boolean) getPropertyValue(ri,
            STORAGE_IORM_SUPPORTED);

      if (!ioSupported) {
         String notSupported = StorageUtil
               .getLocalizedString("storageIOControl.notSupported");
         propValues.add(createPropValue(DATASTORE_STORAGE_IO_CONTROL,
               notSupported, ri.resourceObject));
         return;
      }

      StorageResourceManager.IORMConfigInfo config = (StorageResourceManager.IORMConfigInfo) getPropertyValue(
            ri, IORM_CONFIG);

      if (config != null) {
         ioSupported = config.enabled;
      }

      String enabledOrDisabled = ioSupported ? StorageUtil
            .getLocalizedString("storageIOControl.enabled") : StorageUtil
            .getLocalizedString("storageIOControl.disabled");

      propValues.add(createPropValue(DATASTORE_STORAGE_IO_CONTROL,
            enabledOrDisabled, ri.resourceObject));
   }

   /**
    * Gives the not-applicable text unless IORM is supported and a configuration exists with
    * enabled set.
    */
   private void processCongestionThresholdMode(ResultItem ri,
         ArrayList<PropertyValue> propValues) {
      Boolean siocSupported = (Boolean) getPropertyValue(ri,
            STORAGE_IORM_SUPPORTED);
      StorageResourceManager.IORMConfigInfo config = (StorageResourceManager.IORMConfigInfo) getPropertyValue(
            ri, IORM_CONFIG);

      // Not applicable when IORM is unsupported, or when the configuration is missing or disabled.
      if (!siocSupported || config == null || !config.enabled) {
         String na = StorageUtil
               .getLocalizedString("congestionThresholdMode.na");
         propValues.add(createPropValue(DATASTORE_CONGESTION_THRESHOLD_MODE,
               na, ri.resourceObject));
         return;
      }

      // The configured mode string is compared with the name of the automatic enum constant. Any
      // other value, null included, is shown as manual.
      if (StorageResourceManager.CongestionThresholdMode.automatic.name()
            .equals(config.congestionThresholdMode)) {
         // In automatic mode the peak-throughput percentage is inserted as the parameter of the
         // localized text.
         String percentOfPeakThroughput =
               config.percentOfPeakThroughput.toString();
         String automatic = StorageUtil.getLocalizedString(
               "congestionThresholdMode.automatic",
               new String[] { percentOfPeakThroughput });
         propValues.add(createPropValue(DATASTORE_CONGESTION_THRESHOLD_MODE,
               automatic, ri.resourceObject));
      } else {
         String manual = StorageUtil
               .getLocalizedString("congestionThresholdMode.manual");
         propValues.add(createPropValue(DATASTORE_CONGESTION_THRESHOLD_MODE,
               manual, ri.resourceObject));
      }
   }

   /**
    * Uses the same applicability test as processCongestionThresholdMode, so both columns show
    * not-applicable for the same datastores.
    */
   private void processCongestionThreshold(ResultItem ri,
         ArrayList<PropertyValue> propValues) {
      Boolean siocSupported = (Boolean) getPropertyValue(ri,
            STORAGE_IORM_SUPPORTED);
      StorageResourceManager.IORMConfigInfo config = (StorageResourceManager.IORMConfigInfo) getPropertyValue(
            ri, IORM_CONFIG);

      if (!siocSupported || config == null || !config.enabled) {
         String na = StorageUtil
               .getLocalizedString("congestionThreshold.na");
         propValues.add(createPropValue(DATASTORE_CONGESTION_THRESHOLD, na,
               ri.resourceObject));
      } else {
         // The numeric threshold becomes text by string concatenation; for example 30 becomes
         // "30", which fills the format's placeholder.
         String threshold = config.congestionThreshold + "";
         String format = StorageUtil.getLocalizedString(
               "congestionThreshold.format", new String[] { threshold });
         propValues.add(createPropValue(DATASTORE_CONGESTION_THRESHOLD, format,
               ri.resourceObject));
      }
   }

   /**
    * Defaults to the raw summary.type. VMFS is replaced by a localized name that carries the major
    * version, so majorVersion 6 passes "6". VVOL gets a fixed localized name, and every other type
    * keeps the raw string.
    */
   private void processSpecificType(ResultItem ri,
         ArrayList<PropertyValue> propValues) {
      Object datastoreInfo = getPropertyValue(ri, INFO);
      String datastoreType = (String) getPropertyValue(ri, SUMMARY_TYPE);

      if (datastoreInfo instanceof VmfsDatastoreInfo) {
         VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) datastoreInfo;
         datastoreType = StorageUtil.getLocalizedString(
               "datastore.vmfsSpecificType",
               new String[] { Integer.toString(vmfsInfo.vmfs.majorVersion) });
      } else if (datastoreInfo instanceof VvolDatastoreInfo) {
         datastoreType = StorageUtil.getLocalizedString("datastore.vvol");
      }

      propValues.add(createPropValue(DATASTORE_SPECIFIC_TYPE, datastoreType,
            ri.resourceObject));
   }

   /**
    * True only when hostMount is non-empty and every entry has mounted set to false. A null
    * mounted counts as mounted, and a missing or empty array gives false.
    */
   private void processUnmountedFromAllHosts(ResultItem ri,
         ArrayList<PropertyValue> propValues) {
      Boolean result = false;
      Datastore.HostMount[] hostMountArray = (Datastore.HostMount[]) getPropertyValue(
            ri, HOST_MOUNT);
      if (!ArrayUtil.isNullOrEmpty(hostMountArray)) {
         result = true;
         for (Datastore.HostMount hostMount : hostMountArray) {
            if (hostMount.mountInfo.mounted == null || hostMount.mountInfo.mounted) {
               result = false;
               break;
            }
         }
      }
      propValues.add(createPropValue(DATASTORE_UNMOUNTED_FROM_ALL_HOSTS,
            result, ri.resourceObject));
   }


   /**
    * The value is the MountInfo for the host given as parameter, or null when that host has no
    * mount entry. The caller has already checked that the parameter exists.
    */
   private void processHostMountInfo(ResultItem ri,
         ArrayList<PropertyValue> propValues, List<ParameterSpec> params) {
      ManagedObjectReference hostRef = getHostParamForMountInfo(params);
      MountInfo resultHostMountInfo = findDatastoreMountByHost(ri, params, hostRef);
      propValues.add(createPropValue(DATASTORE_HOST_MOUNT_INFO,
            resultHostMountInfo, ri.resourceObject));
   }

   /**
    * With no host parameter, the raw vStorageSupported flag is read directly: true maps to the
    * vStorageSupported status name, and false to vStorageUnknown. With a host, this datastore's
    * mount path on that host is looked up, and that host's file system mount with the same path is
    * searched for; its vStorageSupport string is used. A miss at any step leaves null.
    */
   private void processHwAccelerationSupported(ResultItem ri,
         ArrayList<PropertyValue> propValues, List<ParameterSpec> params) {
      ManagedObjectReference hostRef = getHostParamForHwAcceleration(params);
      String hwAccSupported = null;

      if (hostRef == null) {
         // Scans the raw properties directly instead of calling getPropertyValue. If the flag is
         // absent, the value stays null.
         for (PropertyValue pv : ri.properties) {
            if (DATASTORE_HW_ACCELERATION_SUPPORTED_ON_ALL
                  .equals(pv.propertyName)) {
               hwAccSupported =
                     (Boolean) pv.value ? FileSystemMountInfo.VStorageSupportStatus.vStorageSupported
                           .name() : FileSystemMountInfo.VStorageSupportStatus.vStorageUnknown
                           .name();
               break;
            }
         }
      } else {
         MountInfo dsMountInfo = findDatastoreMountByHost(ri, params, hostRef);
         String path = dsMountInfo != null ? dsMountInfo.path : null;
         FileSystemMountInfo fsMountInfo =
               findFileSystemMountByPath(hostRef, path);
         hwAccSupported = fsMountInfo != null ? fsMountInfo.vStorageSupport : null;
      }

      propValues.add(createPropValue(DATASTORE_HW_ACCELERATION_SUPPORTED,
            hwAccSupported, ri.resourceObject));
   }

   /**
    * Expects a StoragePolicyNameParam array keyed to this property. The value for a datastore is
    * the profileNames of the first entry whose storage reference has the same UID as the
    * datastore, and null when no entry matches.
    */
   private void processStoragePolicyName(ResultItem ri,
         ArrayList<PropertyValue> propValues, List<ParameterSpec> params) {
      StoragePolicyNameParam[] parameter = getParamForProperty(params,
            DATASTORE_STORAGE_POLICY_NAME, StoragePolicyNameParam[].class);

      // We are expecting all data for our storage policy query to be available
      // through the params - we do not make a call to retrieve the policy if
      // the parameters have not provided the values.
      if (ArrayUtil.isNullOrEmpty(parameter)) {
         propValues.add(createPropValue(DATASTORE_STORAGE_POLICY_NAME, null,
               ri.resourceObject));
         return;
      }

      // UIDs are compared instead of object references, because the parameter entries carry their
      // own references to the storage objects.
      String uid = QueryUtil.getReferenceUid(ri.resourceObject);
      for (StoragePolicyNameParam param : parameter) {
         String paramObjectUid = QueryUtil.getReferenceUid(param.storage);
         if (uid.equals(paramObjectUid)) {
            propValues.add(createPropValue(DATASTORE_STORAGE_POLICY_NAME,
                  param.profileNames, ri.resourceObject));
            return;
         }
      }
      propValues.add(createPropValue(DATASTORE_STORAGE_POLICY_NAME, null,
            ri.resourceObject));
   }

   private void processProvisionedSpace(ResultItem ri,
         ArrayList<PropertyValue> propValues, List<ParameterSpec> params,
         boolean formatted) {
      Datastore.Summary summary = (Datastore.Summary) getPropertyValue(ri,
            SUMMARY);
      // Used space plus uncommitted space. Example: a capacity of 100 GB with 40 GB free and 25 GB
      // uncommitted gives 85 GB. The uncommitted part is added only for an accessible datastore
      // that reports it.
      long provisionedSpace = summary.capacity - summary.freeSpace;
      if (summary.accessible && summary.uncommitted != null) {
         provisionedSpace += summary.uncommitted;
      }

      if (formatted) {
         // The formatted form feeds the same computed number to FormatUtil, so both properties
         // always agree.
         String provisionedSpaceFormatted = FormatUtil.getStorageFormatted(
               provisionedSpace, 1L, -1L);
         propValues.add(createPropValue(DATASTORE_PROVISIONED_SPACE_FORMATTED,
               provisionedSpaceFormatted, ri.resourceObject));
      } else {
         propValues.add(createPropValue(DATASTORE_PROVISIONED_SPACE,
               provisionedSpace, ri.resourceObject));
      }
   }

   private void processAccessFormatted(ResultItem ri,
         ArrayList<PropertyValue> propValues) {
      // The unboxed count picks the text: more than one host gives the multiple-access text, while
      // one or zero gives the single one. For example, 3 hosts give the multiple text.
      int accessableHostsCount =
            (Integer) getPropertyValue(ri, ACCESSIBLE_HOSTS_COUNT);
      String accessFormatted =
            accessableHostsCount > 1 ? StorageUtil
                  .getLocalizedString("datastore.access.multiple")
                  : StorageUtil.getLocalizedString("datastore.access.single");
      propValues
            .add(createPropValue(ACCESS_FORMATTED, accessFormatted, ri.resourceObject));
   }

   /**
    * Linear scan of the hostMount array for the first entry whose key equals the given host
    * reference. The result is null when the host is null or the array is missing or empty.
    */
   private MountInfo findDatastoreMountByHost(ResultItem ri,
         List<ParameterSpec> params, ManagedObjectReference hostRef) {
      MountInfo resultHostMountInfo = null;
      Datastore.HostMount[] hostMountArray = (Datastore.HostMount[]) getPropertyValue(
            ri, HOST_MOUNT);
      if (hostRef != null && !ArrayUtil.isNullOrEmpty(hostMountArray)) {
         for (Datastore.HostMount hostMount : hostMountArray) {
            if (hostMount.key != null && hostMount.key.equals(hostRef)) {
               resultHostMountInfo = hostMount.mountInfo;
               break;
            }
         }
      }
      return resultHostMountInfo;
   }

   /**
    * Issues a separate data service query for the host's config.fileSystemVolume, so with a host
    * parameter this runs once per datastore item. Returns the first mount whose path equals the
    * given path, and null on a null input, a failed query, empty data or no match.
    */
   private FileSystemMountInfo findFileSystemMountByPath(
         ManagedObjectReference hostRef, String path) {
      FileSystemMountInfo result = null;

      if (hostRef != null && path != null) {
         // Query the host for its file system volumes to find the mount with
         // the given path.
         Object[] objects = new Object[] { hostRef };
         String[] queryProps = new String[] { "config.fileSystemVolume" };
         QuerySpec query = QueryUtil.buildQuerySpec(objects, queryProps);

         ResultSet propValues = null;
         try {
            propValues = QueryUtil.getData(_dataService, query);
         } catch (Exception e) {
            _logger.error("Failed to retrieve the host mount info:"
                  + e.getMessage(), e);
            return result;
         }
         if (ArrayUtil.isNullOrEmpty(propValues.items)
               || ArrayUtil.isNullOrEmpty(propValues.items[0].properties)) {
            return result;
         }
         // Only one object and one property were requested, so the first property of the first
         // item is the volume list.
         PropertyValue propVal = propValues.items[0].properties[0];
         FileSystemVolumeInfo[] volumes = null;
         if (propVal.value instanceof FileSystemVolumeInfo[]) {
            volumes = (FileSystemVolumeInfo[]) ((FileSystemVolumeInfo[]) propVal.value);
         } else {
            // The data service may return a single object instead of an
            // array with one item.
            volumes = propVal.value != null
                  ? new FileSystemVolumeInfo[] { (FileSystemVolumeInfo) propVal.value }
                  : new FileSystemVolumeInfo[0];
         }
         // Returns at the first mount with a matching path; later volumes are not examined.
         for (FileSystemVolumeInfo vol : volumes) {
            for (FileSystemMountInfo mount : vol.mountInfo) {
               if (path.equals(mount.mountInfo.path)) {
                  result = mount;
                  return result;
               }
            }
         }
      }
      return result;
   }

   /**
    * Tags each value with the datastore reference it belongs to, as the result items expect.
    */
   private PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   // create a result set with the exception
   private ResultSet createErrorResult(Exception fault) {
      ResultSet resultSet = new ResultSet();
      // Only the error is set; the items stay unset.
      resultSet.error = fault;
      return resultSet;
   }

   /**
    * Linear search by name, returning null when the property is absent. The unchecked cast adopts
    * whatever type the call site expects, so a mismatch surfaces as a ClassCastException at the
    * caller's cast.
    */
   @SuppressWarnings({ "unchecked" })
   private static <T> T getPropertyValue(ResultItem resItem, String propName) {
      for (PropertyValue propVal : resItem.properties) {
         if (propVal.propertyName.equals(propName)) {
            return (T) propVal.value;
         }
      }
      return null;
   }

   /**
    * True only when datastoreHostMountInfo is requested and a HostSystem parameter is given for
    * it. Both the query builder and processResultSet use this test, which keeps hostMount fetched
    * whenever it will be read.
    */
   private boolean shouldFetchHostMountInfo(Set<String> reqProps,
         List<ParameterSpec> params) {
      boolean result = false;
      if (reqProps.contains(DATASTORE_HOST_MOUNT_INFO)) {
         if (getHostParamForMountInfo(params) != null) {
            result = true;
         }
      }
      return result;
   }

   /**
    * Decides which raw property to query, using the same host test as
    * processHwAccelerationSupported. The query and the processing therefore always follow the same
    * branch.
    */
   private String hardwareAccelerationSupportedPropertyName(
         List<ParameterSpec> params) {
      if (getHostParamForHwAcceleration(params) != null) {
         // the data which we need requires specific host parameter - we get it
         // from the host mount info of the specific datastore.
         return HOST_MOUNT;
      } else {
         // the data which we need does not require any parameters.
         return DATASTORE_HW_ACCELERATION_SUPPORTED_ON_ALL;
      }
   }

   /**
    * The parameters are not consulted here; the result is true exactly when the property is
    * requested.
    */
   private boolean shouldFetchStoragePolicyName(Set<String> reqProps,
         List<ParameterSpec> params) {
      if (reqProps.contains(DATASTORE_STORAGE_POLICY_NAME)) {
         return true;
      }
      return false;
   }

   /**
    * Host parameters are matched by property name, so a host given for
    * hardwareAccelerationSupported does not apply here, and the reverse also holds.
    */
   private ManagedObjectReference getHostParamForMountInfo(
         List<ParameterSpec> params) {
      return getHostParamForProperty(params, DATASTORE_HOST_MOUNT_INFO);
   }

   private ManagedObjectReference getHostParamForHwAcceleration(
         List<ParameterSpec> params) {
      return getHostParamForProperty(params,
            DATASTORE_HW_ACCELERATION_SUPPORTED);
   }

   /**
    * Returns the first parameter for the property that is a ManagedObjectReference of type
    * HostSystem. References to other types are skipped, and a null or empty list gives null.
    */
   private ManagedObjectReference getHostParamForProperty(
         List<ParameterSpec> params, String property) {
      if (ArrayUtil.isNullOrEmpty(params)) {
         return null;
      }
      for (ParameterSpec param : params) {
         if (param.propertyName.equals(property)
               && param.parameter instanceof ManagedObjectReference) {
            ManagedObjectReference result =
                  (ManagedObjectReference) param.parameter;
            if (result.getType().equals(HostSystem.class.getSimpleName())) {
               return result;
            }
         }
      }
      return null;
   }

   /**
    * Returns the first non-null parameter value for the property that is an instance of the
    * requested class. When an array type is requested and the value is an array of another type,
    * only its first element is checked against the component type. On a match the array is
    * converted with ArrayUtil.getTypedArray, for example an Object[] of StoragePolicyNameParam
    * becomes a StoragePolicyNameParam[]. An empty array never matches this way.
    */
   private <T> T getParamForProperty(List<ParameterSpec> params,
         String propertyName, Class<T> clazz) {

      if (ArrayUtil.isNullOrEmpty(params)) {
         return null;
      }
      Class<?> componentClazz =
            clazz.isArray() ? clazz.getComponentType() : null;
      for (ParameterSpec param : params) {
         if (param.propertyName.equals(propertyName)) {
            Object value = param.parameter;
            if (value == null) {
               // this value is not what we were looking for, skip it
               continue;
            }
            if (clazz.isInstance(value)) {
               return clazz.cast(value);
            }
            // we were looking for array
            if (componentClazz != null && value.getClass().isArray()) {
               Object[] valueAsArray = (Object[]) value;
               if (valueAsArray.length > 0
                     && componentClazz.isInstance(valueAsArray[0])) {
                  return clazz.cast(ArrayUtil.getTypedArray(valueAsArray,
                        componentClazz));
               }
            }
         }
      }
      return null;
   }
}
