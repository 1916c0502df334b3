/*
 * Computes four derived datastore properties for a data service: general properties, capacity,
 * capabilities and space reclamation. Each one is built as an array of label/value rows from the
 * raw datastore properties the framework fetches. The adapter registers itself on construction,
 * declaring each derived name and the source paths it needs. getProperties then receives those
 * source values per object and passes each object's map through computePropertyValues, which calls
 * one process method per requested name. Only the clustered VMDK row queries the server directly.
 * All other rows are built from the supplied map and localized through StorageStringUtil or
 * ResourceUtil.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.host.NasDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.model.ActionData;
import com.vmware.vsphere.client.common.model.PropertyValueData;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-request state; apart from the static logger, all data flows through method
 * arguments, so one instance can serve any number of requests.
 */
public class DatastorePropertyProviderAdapter implements DerivedPropertyProviderAdapter {

   /**
    * Source property paths read from each datastore's value map. Every path a process method reads
    * must also be listed as a source in getProvidedTypeInfos, or the framework will not supply it
    * and the lookup returns null.
    */
   private static final String DATASTORE_INFO_PROPERTY = "info";

   private static final String DATASTORE_TYPE_PROPERTY = "summary.type";

   private static final String DATASTORE_FREE_SPACE_PROPERTY = "info.freeSpace";

   private static final String DATASTORE_CAPACITY_PROPERTY = "summary.capacity";

   private static final String DATASTORE_UNCOMMITED_PROPERTY = "summary.uncommitted";

   private static final String DATASTORE_ACCESSIBLE_PROPERTY = "summary.accessible";

   private static final String DATASTORE_THIN_PROVISIONING_CAPABILITY = "capability.perFileThinProvisioningSupported";

   private static final String DATASTORE_IORM_SUPPORTED_CAPABILITY = "capability.storageIORMSupported";

   private static final String DATASTORE_VMDK_SUPPORTED_CAPABILITY = "capability.clusteredVmdkSupported";

   private static final String DATASTORE_IORM_CONFIG_PROPERTY = "iormConfiguration";

   private static final String VMFS_UNMAP_PRIORITY_PROP = "info.vmfs.unmapPriority";

   private static final String VMFS_UNMAP_BANDWIDTH_PROPERTY = "info.vmfs.unmapBandwidthSpec";

   /**
    * Shared prefix of the four derived property names below, which are the names clients request
    * and the keys compared in computePropertyValues.
    */
   private static final String NAMESPACE_PREFIX = "datastore:";

   private static final String GENERAL_PROPERTIES_DATA = NAMESPACE_PREFIX
         + "datastoreGeneralPropertiesData";

   private static final String GENERAL_CAPACITY_DATA = NAMESPACE_PREFIX
         + "datastoreGeneralCapacityData";

   private static final String GENERAL_CAPABILITIES_DATA = NAMESPACE_PREFIX
         + "datastoreGeneralCapabilitiesData";

   private static final String SPACE_RECLAMATION_DATA = NAMESPACE_PREFIX
         + "spaceReclamationDetailsData";

   /**
    * Compared against UnmapBandwidthSpec.policy; a policy matching neither string makes
    * processSpaceReclamationData fall back to the unmap priority property.
    */
   private static final String FIXED_UNMAP_METHOD = "fixed";

   private static final String DYNAMIC_UNMAP_METHOD = "dynamic";

   /**
    * Used only when the clustered VMDK query in populateVmdkDatastoreProperties throws.
    */
   private static final Log _logger = LogFactory
         .getLog(DatastorePropertyProviderAdapter.class);

   public DatastorePropertyProviderAdapter(DataServiceExtensionRegistry registry) {
      // Registration happens at construction, so the adapter is wired to the four derived names as
      // soon as it is built; no later setup call is needed.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request fails here at once through commons-lang Validate, before any field of it is
      // read.
      Validate.notNull(propertyRequest);
      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // Set of all requested property names.
      Set<String> reqPropSet = new HashSet<String>();
      // Merges the names of every PropertySpec into one set, so a name requested twice is still
      // computed only once per object.
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      // Get all property values for all source objects.
      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      // Keyed by the same objects as propertyRequest.objects; each inner map goes from a source
      // path such as "summary.capacity" to its fetched value.
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();

      // Process each object and populate the property value.
      for (Object obj : objects) {
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues
               .get(obj);
         // An object with no source values is skipped, so the result can hold fewer items than
         // were requested; for example, three objects with one missing map give two ResultItems.
         if (sourcePropertyValuesMap == null) {
            continue;
         }
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = obj;
         // The whole request set is passed for every object, so each object gets the same derived
         // properties in the same order.
         resultItem.properties = computePropertyValues(reqPropSet,
               sourcePropertyValuesMap, obj);
         resultItems.add(resultItem);
      }
      // An empty list yields an empty array, not null, so callers always get a non-null items
      // field.
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   /**
    * Get the list of the supported pseudo-properties.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      // The type name is the simple class name "Datastore", which ties these derived properties to
      // datastore objects.
      typeInfo.type = Datastore.class.getSimpleName();
      // Declares the four derived names as properties of the type; the derivedProperties array
      // below gives the source paths for each.
      typeInfo.properties = new String[] { GENERAL_PROPERTIES_DATA,
            GENERAL_CAPACITY_DATA, GENERAL_CAPABILITIES_DATA,
            SPACE_RECLAMATION_DATA };

      // Each entry pairs one derived name with the source paths its process method reads.
      // GENERAL_CAPABILITIES_DATA, for instance, needs summary.type to decide whether the thin
      // provisioning row appears.
      typeInfo.derivedProperties = new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(GENERAL_PROPERTIES_DATA, new String[] {
                  DATASTORE_TYPE_PROPERTY, DATASTORE_INFO_PROPERTY }),
            newDerivedPropertyInfo(GENERAL_CAPACITY_DATA, new String[] {
                  DATASTORE_FREE_SPACE_PROPERTY, DATASTORE_CAPACITY_PROPERTY,
                  DATASTORE_UNCOMMITED_PROPERTY, DATASTORE_ACCESSIBLE_PROPERTY }),
            newDerivedPropertyInfo(
                  GENERAL_CAPABILITIES_DATA,
                  new String[] {
                        DATASTORE_TYPE_PROPERTY,
                        DATASTORE_THIN_PROVISIONING_CAPABILITY,
                        DATASTORE_IORM_SUPPORTED_CAPABILITY,
                        DATASTORE_IORM_CONFIG_PROPERTY,
                        DATASTORE_VMDK_SUPPORTED_CAPABILITY }),
            newDerivedPropertyInfo(SPACE_RECLAMATION_DATA, new String[] {
                  VMFS_UNMAP_PRIORITY_PROP, VMFS_UNMAP_BANDWIDTH_PROPERTY }), };

      return new TypeInfo[] { typeInfo };
   }

   /**
    * Populate the derived 'virtual' properties requested
    * by the client.
    * 
    * @param reqProps Set of property names requested by the client
    * @param propertyValuesMap Map containing source property name to source property value pairs
    * @param resourceObject the resource object (Datastore)
    * @return the computed property values
    */
   private PropertyValue[] computePropertyValues(Set<String> reqProps,
         Map<String, Object> propertyValuesMap, Object resourceObject) {

      // Values are appended in a fixed order (general, capacity, capabilities, reclamation),
      // whatever order the client named them in.
      ArrayList<PropertyValue> result = new ArrayList<PropertyValue>();

      // Each derived property is computed only when requested, so unrequested groups cost nothing,
      // including the server call made for clustered VMDK.
      if (reqProps.contains(GENERAL_PROPERTIES_DATA)) {
         processGeneralPropertiesData(propertyValuesMap, result, resourceObject);
      }

      if (reqProps.contains(GENERAL_CAPACITY_DATA)) {
         processGeneralCapacityData(propertyValuesMap, result, resourceObject);
      }

      if (reqProps.contains(GENERAL_CAPABILITIES_DATA)) {
         processGeneralCapabilitiesData(propertyValuesMap, result,
               resourceObject);
      }

      if (reqProps.contains(SPACE_RECLAMATION_DATA)) {
         processSpaceReclamationData(propertyValuesMap, result, resourceObject);
      }

      return result.toArray(new PropertyValue[result.size()]);
   }

   /**
    * Process the general properties of a datastore.
    * 
    * @param propertyValuesMap
    * @param propValues
    * @param resourceObject
    */
   private void processGeneralPropertiesData(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {

      // Either value may be null; each step below checks before use, so a missing info still gives
      // a possibly empty row array rather than failing.
      String dsType = (String) propertyValuesMap.get(DATASTORE_TYPE_PROPERTY);
      Datastore.Info dsInfo = (Datastore.Info) propertyValuesMap
            .get(DATASTORE_INFO_PROPERTY);

      List<PropertyValueData> datastorePropertyItems = new ArrayList<PropertyValueData>();

      // The name row always comes first when info is present.
      if (dsInfo != null) {
         populateDatastoreNameProperty(datastorePropertyItems, dsInfo);
      }

      // VMFS info gets its type inside the nested file system row, so the separate type row is
      // added only in the else branch. A NAS datastore gets name, type, then its NFS size rows.
      if (dsInfo instanceof VmfsDatastoreInfo) {
         populateVmfsDatastoreProperties(datastorePropertyItems,
               (VmfsDatastoreInfo) dsInfo, dsType);

      } else {
         if (dsType != null) {
            populateDatastoreTypeProperty(datastorePropertyItems, dsType);
         }

         // Any other info subtype gets only the name and type rows.
         if (dsInfo instanceof NasDatastoreInfo) {
            populateNfsDatastoreProperties(datastorePropertyItems,
                  (NasDatastoreInfo) dsInfo);
         }
      }

      // The derived value is a PropertyValueData array, possibly empty, wrapped as one
      // PropertyValue for this object.
      propValues.add(createPropValue(GENERAL_PROPERTIES_DATA,
            datastorePropertyItems
                  .toArray(new PropertyValueData[datastorePropertyItems.size()]),
            resourceObject));
   }

   /**
    * Process the capacity properties of a datastore.
    * 
    * @param propertyValuesMap
    * @param propValues
    * @param resourceObject 
    */
   private void processGeneralCapacityData(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {

      // Both values are unboxed in the subtraction below, so this group expects both capacity and
      // free space to be present in the map.
      Long datastoreCapacity = (Long) propertyValuesMap
            .get(DATASTORE_CAPACITY_PROPERTY);
      Long freeSpace = (Long) propertyValuesMap
            .get(DATASTORE_FREE_SPACE_PROPERTY);
      // Used space is capacity minus free space. For example, capacity 100 GiB and free 40 GiB
      // give 60 GiB used, which is the starting value for provisioned space.
      Long usedSpace = datastoreCapacity - freeSpace;
      Long provisionedSpace = usedSpace;

      Boolean isAccessible = (Boolean) propertyValuesMap
            .get(DATASTORE_ACCESSIBLE_PROPERTY);
      // The null check guards the Boolean unboxing. An inaccessible or unknown datastore reports
      // provisioned space equal to used space.
      if (isAccessible != null && isAccessible) {
         // Calculating provisioned space is not relevant when then datastore is inaccessible
         Long uncommitedSpace = (Long) propertyValuesMap
               .get(DATASTORE_UNCOMMITED_PROPERTY);
         if (uncommitedSpace != null) {
            // Provisioned space adds the uncommitted space: 60 GiB used plus 30 GiB uncommitted
            // gives 90 GiB provisioned.
            provisionedSpace += uncommitedSpace;
         }
      }

      // Rows come out as total capacity, provisioned space and free space; used space itself is
      // not shown.
      PropertyValueData[] result = new PropertyValueData[] {
            newPropValueDataWithKey(
                  "datastore.manage.general.properties.totalCapacity",
                  FormatUtil.getStorageFormatted(datastoreCapacity, 1L, -1L)),
            newPropValueDataWithKey(
                  "datastore.manage.general.properties.provisionedSpace",
                  FormatUtil.getStorageFormatted(provisionedSpace, 1L, -1L)),
            newPropValueDataWithKey(
                  "datastore.manage.general.properties.freeSpace",
                  FormatUtil.getStorageFormatted(freeSpace, 1L, -1L)) };

      propValues.add(createPropValue(GENERAL_CAPACITY_DATA, result,
            resourceObject));
   }

   /**
    * Process the properties from the general capabilities section for
    * the datastore management view.
    * 
    * @param propertyValuesMap
    * @param propValues
    * @param resourceObject
    */
   private void processGeneralCapabilitiesData(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      List<PropertyValueData> result = new ArrayList<PropertyValueData>();

      String dsType = (String) propertyValuesMap.get(DATASTORE_TYPE_PROPERTY);
      // The row is skipped when the type is not VMFS, so a non-VMFS datastore's capabilities start
      // with the IORM row.
      if (H5StorageUtil.isVmfsDsType(dsType)) {
         // Do not populate for non-vmfs datastores
         result.add(newPropValueDataWithKey(
               "datastore.manage.general.datastoreCapabilities.thinProvisioning",
               H5StorageUtil.formatSupportedValue((Boolean) propertyValuesMap
                     .get(DATASTORE_THIN_PROVISIONING_CAPABILITY))));
      }

      // The IORM row is always added, with not-applicable values when IORM is unsupported or has
      // no configuration.
      populateIormProperties(
            result,
            (Boolean) propertyValuesMap.get(DATASTORE_IORM_SUPPORTED_CAPABILITY),
            (StorageResourceManager.IORMConfigInfo) propertyValuesMap
                  .get(DATASTORE_IORM_CONFIG_PROPERTY));

      // This may add nothing: the VMDK row appears only when the capability is TRUE and the server
      // query succeeds.
      populateVmdkDatastoreProperties(
            result,
            (Boolean) propertyValuesMap
                  .get(DATASTORE_VMDK_SUPPORTED_CAPABILITY),
            resourceObject);

      propValues.add(createPropValue(GENERAL_CAPABILITIES_DATA,
            result.toArray(new PropertyValueData[result.size()]),
            resourceObject));
   }

   /**
    * Process the unmap priority property of the datastore.
    * 
    * @param propertyValuesMap
    * @param propValues
    * @param resourceObject
    */
   private void processSpaceReclamationData(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {

      PropertyValueData[] result = null;
      VmfsVolume.UnmapBandwidthSpec unmapBandwidthSpec = (VmfsVolume.UnmapBandwidthSpec) propertyValuesMap
            .get(VMFS_UNMAP_BANDWIDTH_PROPERTY);
      // A null bandwidth spec, or a policy that is neither fixed nor dynamic, leaves result null
      // and falls to the priority fallback below.
      if (unmapBandwidthSpec != null) {
         // Fixed policy gives two rows: the priority label, then the single fixed rate formatted
         // through rateItemFormat.
         if (FIXED_UNMAP_METHOD.equals(unmapBandwidthSpec.policy)) {
            result = new PropertyValueData[] {
                  newPropValueDataWithKey(
                        "datastore.manage.general.spaceReclamation.spaceReclamationPriority",
                        StorageStringUtil
                              .getString("datastore.manage.general.spaceReclamation.fixedValue")),
                  newPropValueDataWithKey(
                        "datastore.manage.general.spaceReclamation.fixed.rate",
                        StorageStringUtil
                              .getString(
                                    "datastore.manage.general.spaceReclamation.rateItemFormat",
                                    Long.toString(unmapBandwidthSpec.fixedValue))) };
         } else if (DYNAMIC_UNMAP_METHOD
               .equals(unmapBandwidthSpec.policy)) {
            // Dynamic policy gives three rows: the priority label, then the minimum and maximum
            // bandwidth, each formatted through the same rateItemFormat.
            result = new PropertyValueData[] {
                  newPropValueDataWithKey(
                        "datastore.manage.general.spaceReclamation.spaceReclamationPriority",
                        StorageStringUtil
                              .getString("datastore.manage.general.spaceReclamation.dynamicValue")),
                  newPropValueDataWithKey(
                        "datastore.manage.general.spaceReclamation.dynamic.minBandwidth",
                        StorageStringUtil
                              .getString(
                                    "datastore.manage.general.spaceReclamation.rateItemFormat",
                                    Long.toString(unmapBandwidthSpec.dynamicMin))),
                  newPropValueDataWithKey(
                        "datastore.manage.general.spaceReclamation.dynamic.maxBandwidth",
                        StorageStringUtil
                              .getString(
                                    "datastore.manage.general.spaceReclamation.rateItemFormat",
                                    Long.toString(unmapBandwidthSpec.dynamicMax))) };
         }
      }
      // Fallback to 'info.vmfs.unmapPriority' property if
      // no unmap bandwidth property is available.
      if (result == null) {
         String unmapPriority = (String) propertyValuesMap
               .get(VMFS_UNMAP_PRIORITY_PROP);

         // Starts with an empty value, so a missing priority still yields one row with an empty
         // string instead of no row.
         result = new PropertyValueData[] { newPropValueDataWithKey(
               "datastore.manage.general.spaceReclamation.spaceReclamationPriority",
               "") };
         if (unmapPriority != null) {
            // A priority of "none" uses its own description, with no label lookup.
            if (VmfsVolume.UnmapPriority.none.toString().equals(unmapPriority)) {
               result[0].value = StorageStringUtil
                     .getString("datastore.manage.general.spaceReclamation.spaceReclamationPriorityNoneDescription");
            } else {
               // Any other priority is looked up under "vmfs.unmapPriority." plus the raw value,
               // for example "vmfs.unmapPriority.low".
               String unmapPriorityLabel = StorageStringUtil
                     .getString("vmfs.unmapPriority." + unmapPriority);
               // The description gets the label twice, as is and lower-cased, so the format can
               // place both forms.
               result[0].value = StorageStringUtil
                     .getString(
                           "datastore.manage.general.spaceReclamation.spaceReclamationPriorityDescription",
                           unmapPriorityLabel,
                           unmapPriorityLabel.toLowerCase());
            }
         }
      }

      // One of four shapes always reaches here: fixed (two rows), dynamic (three rows), or the
      // single fallback row with or without a value.
      propValues.add(createPropValue(SPACE_RECLAMATION_DATA, result,
            resourceObject));
   }

   /**
    * The third argument is stored as the resource object, so every PropertyValue names the
    * datastore it was computed for.
    */
   private PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   /**
    * Static because getProvidedTypeInfos uses it during construction and it touches no instance
    * state.
    */
   private static DerivedPropertyInfo newDerivedPropertyInfo(
         String propertyName, String[] sourcePropertyNames) {
      DerivedPropertyInfo derivedPropertyInfo = new DerivedPropertyInfo();
      derivedPropertyInfo.propertyName = propertyName;
      derivedPropertyInfo.sourcePropertyNames = sourcePropertyNames;
      return derivedPropertyInfo;
   }

   private static void populateDatastoreTypeProperty(
         List<PropertyValueData> datastoreProperties, String dsType) {
      // Shows a formatted type, not the raw summary.type string.
      datastoreProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.type",
            H5StorageUtil.formatDatastoreType(dsType)));
   }

   private static void populateNfsDatastoreProperties(
         List<PropertyValueData> datastoreProperties, NasDatastoreInfo info) {
      // Maximum file size is formatted unconditionally, while maximum virtual disk size is
      // optional and its row is left out when absent.
      String maxFileSize = FormatUtil.getStorageFormatted(info.maxFileSize, 1L,
            -1L);
      datastoreProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.maxFileSize", maxFileSize));

      if (info.maxVirtualDiskCapacity != null) {
         String maxVmdkSize = FormatUtil.getStorageFormatted(
               info.maxVirtualDiskCapacity, 1L, -1L);
         datastoreProperties.add(newPropValueDataWithKey(
               "datastore.manage.general.properties.maxVmdkSize", maxVmdkSize));
      }
   }

   private static void populateVmfsDatastoreProperties(
         List<PropertyValueData> datastoreProperties, VmfsDatastoreInfo info,
         String dsType) {
      // For a vSAN direct datastore, a localized vSAN direct label replaces the VMFS version;
      // either way the same string is used as the file system row value and as its nested type.
      String dsFileSystem = H5StorageUtil.isVsanDirectDatastore(dsType) ? StorageStringUtil
            .getString("datastore.vsand") : H5StorageUtil
            .formatVmfsVersion(info.vmfs);

      PropertyValueData fileSystemProp = newPropValueDataWithKey(
            "datastore.manage.general.properties.fileSystem", dsFileSystem);

      // Type, sizes and block size are nested under the file system row rather than added as
      // top-level rows.
      List<PropertyValueData> fileSystemPropNestedProperties = new ArrayList<PropertyValueData>();
      fileSystemPropNestedProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.type", dsFileSystem));

      String maxFileSize = FormatUtil.getStorageFormatted(info.maxFileSize, 1L,
            -1L);
      fileSystemPropNestedProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.maxFileSize", maxFileSize));

      String maxVmdkSize = FormatUtil.getStorageFormatted(
            info.maxVirtualDiskCapacity, 1L, -1L);
      fileSystemPropNestedProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.maxVmdkSize", maxVmdkSize));

      String blockSize;
      // Uses blockSize when present and falls back to blockSizeMb otherwise, with the larger
      // second argument that matches the megabyte value.
      if (info.vmfs.blockSize != null) {
         blockSize = FormatUtil.getStorageFormatted(info.vmfs.blockSize.longValue(), 1024L,
               -1L);
      } else {
         // Fall back to the size in megabytes when blockSize is not set
         blockSize = FormatUtil.getStorageFormatted(
               (long) info.vmfs.blockSizeMb, 1024L * 1024L, 1024L * 1024L);
      }
      fileSystemPropNestedProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.blockSize", blockSize));

      // Unmap granularity is optional; its nested row is omitted when the volume does not report
      // it.
      if (info.vmfs.unmapGranularity != null) {
         String unmapGranularity = FormatUtil.getStorageFormatted(
               (long) info.vmfs.unmapGranularity.intValue(), 1024L, -1L);
         fileSystemPropNestedProperties.add(newPropValueDataWithKey(
               "datastore.manage.general.properties.unmapGranularity",
               unmapGranularity));
      }

      // Nested rows are attached only after all of them are collected; the list order becomes the
      // array order.
      fileSystemProp.nestedProperties = fileSystemPropNestedProperties
            .toArray(new PropertyValueData[fileSystemPropNestedProperties
                  .size()]);
      datastoreProperties.add(fileSystemProp);

      // The drive type row is a top-level row after the file system row, built from the volume's
      // ssd flag.
      datastoreProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.driveType",
            H5StorageUtil.formatFlash(info.vmfs.ssd)));
   }

   private static void populateDatastoreNameProperty(
         List<PropertyValueData> datastoreProperties, Datastore.Info info) {
      datastoreProperties.add(newPropValueDataWithKey(
            "datastore.manage.general.properties.name", info.name));
   }

   private static void populateIormProperties(
         List<PropertyValueData> datastoreCapabilityProperties,
         Boolean iormSupportedCapability,
         StorageResourceManager.IORMConfigInfo iormConfigInfo) {
      String iormStatus;
      String iormMode;
      // Starts hidden and empty; the supported branch sets it only in manual mode, and the
      // unsupported branch always shows it as not applicable.
      String iormCongestionThreshold = "";
      boolean isIormCongestionThresholdVisible = false;
      String ioStatsExcluded;
      String statsCollection;

      // Defaults to no actions, so the configure action is offered only when IORM is supported and
      // configured.
      ActionData[] actions = new ActionData[0];

      // Both conditions must hold: a null or FALSE capability, or a missing configuration, takes
      // the not-applicable branch.
      if (Boolean.TRUE.equals(iormSupportedCapability) && iormConfigInfo != null) {
         iormStatus = H5StorageUtil.formatEnabledValue(iormConfigInfo.enabled);

         // The mode string is compared against the automatic enum name; any other value, including
         // null, counts as manual.
         boolean isAutomaticMode = StorageResourceManager.CongestionThresholdMode.automatic
               .toString()
               .equals(iormConfigInfo.congestionThresholdMode);
         iormMode = H5StorageUtil.formatIormMode(isAutomaticMode,
               iormConfigInfo);

         // In manual mode the configured threshold is shown through the msThreshold format;
         // automatic mode hides the row.
         if (!isAutomaticMode) {
            isIormCongestionThresholdVisible = true;
            iormCongestionThreshold = StorageStringUtil.getString(
                  "datastore.IORM.msThreshold",
                  String.valueOf(iormConfigInfo.congestionThreshold));
         }

         // A missing 'statsAggregationDisabled' field counts as aggregation enabled
         boolean storageIORMStatsAggregationEnabled = (iormConfigInfo.statsAggregationDisabled == null || !iormConfigInfo.statsAggregationDisabled);
         ioStatsExcluded = H5StorageUtil
               .formatEnabledValue(storageIORMStatsAggregationEnabled);

         statsCollection = H5StorageUtil
               .formatEnabledValue(iormConfigInfo.statsCollectionEnabled);

         // Adds a single configure action, labeled from the h5storageservice bundle, that clients
         // can invoke from this row.
         actions = new ActionData[] { ActionData
               .newInstance(
                     "vsphere.core.datastore.actions.configSIOC",
                     ResourceUtil
                           .getString(
                                 "h5storageservice",
                                 "generalEditAction.label",
                                 DatastorePropertyProvider.class
                                       .getClassLoader())) };
      } else {
         // Every detail except status becomes the same not-applicable text, and status reads as
         // not supported.
         String naText = StorageStringUtil.getString("na");

         iormStatus = H5StorageUtil.formatSupportedValue(false);
         iormMode = naText;
         iormCongestionThreshold = naText;
         isIormCongestionThresholdVisible = true;
         ioStatsExcluded = naText;
         statsCollection = naText;
      }

      List<PropertyValueData> nestedProperties = new ArrayList<PropertyValueData>();
      nestedProperties
            .add(newPropValueDataWithKey(
                  "datastore.manage.general.datastoreCapabilities.iormStatus",
                  iormStatus));
      nestedProperties
            .add(newPropValueDataWithKey(
                  "datastore.manage.general.datastoreCapabilities.iormMode",
                  iormMode));
      // The row list is status, mode, optional threshold, stats exclusion, stats collection; only
      // the threshold row can be missing.
      if (isIormCongestionThresholdVisible) {
         nestedProperties
               .add(newPropValueDataWithKey(
                     "datastore.manage.general.datastoreCapabilities.iormCongestionThreshold",
                     iormCongestionThreshold));
      }
      nestedProperties
            .add(newPropValueDataWithKey(
                  "datastore.manage.general.datastoreCapabilities.ioStatsExcluded",
                  ioStatsExcluded));
      nestedProperties
            .add(newPropValueDataWithKey(
                  "datastore.manage.general.datastoreCapabilities.statsCollection",
                  statsCollection));
      // The parent row repeats the IORM status as its value and carries the nested details and
      // actions.
      PropertyValueData iormPropertyItem = newPropValueDataWithKey(
            "datastore.manage.general.datastoreCapabilities.iormControl",
            iormStatus);
      iormPropertyItem.nestedProperties = nestedProperties
            .toArray(new PropertyValueData[nestedProperties.size()]);
      iormPropertyItem.actions = actions;
      datastoreCapabilityProperties.add(iormPropertyItem);
   }

   private void populateVmdkDatastoreProperties(
         List<PropertyValueData> datastoreCapabilityProperties,
         Boolean isClusteredVmdkSupported, Object resourceObject) {
      // A datastore doesn't support VMDK sharing
      if (!Boolean.TRUE.equals(isClusteredVmdkSupported)) {
         return;
      }

      // Only a TRUE capability reaches here; null and FALSE returned above without adding a row.
      boolean isVmdkEnabled;
      try {
         // Casts the resource object to a ManagedObjectReference and queries the server; this is
         // the only remote call in the adapter.
         isVmdkEnabled = isVmdkEnabled((ManagedObjectReference) resourceObject);
      } catch (Exception e) {
         _logger.error("Error while querying 'isVmdkEnabled' for datastore.", e);
         return;
      }
      // The row value and its action are mirrored: enabled shows the enabled text with a disable
      // action, disabled shows the disabled text with an enable action.
      String vmdkSupportValue = isVmdkEnabled ? getLocalizedValue("datastore.manage.general.datastoreCapabilities.enabledVmdkSupport")
            : getLocalizedValue("datastore.manage.general.datastoreCapabilities.disabledVmdkSupport");
      PropertyValueData clustetredVmdkSupportedPropertyItem = newPropValueDataWithKey(
            "datastore.manage.general.datastoreCapabilities.vmdkSupport",
            vmdkSupportValue);

      ActionData[] actions;
      if (isVmdkEnabled) {
         actions = new ActionData[] { ActionData
               .newInstance(
                     "vsphere.core.datastore.actions.disableVmdkSupport",
                     getLocalizedValue("datastore.manage.general.datastoreCapabilities.disableVmdkSupport")) };
      } else {
         actions = new ActionData[] { ActionData
               .newInstance(
                     "vsphere.core.datastore.actions.enableVmdkSupport",
                     getLocalizedValue("datastore.manage.general.datastoreCapabilities.enableVmdkSupport")) };
      }
      clustetredVmdkSupportedPropertyItem.actions = actions;

      datastoreCapabilityProperties.add(clustetredVmdkSupportedPropertyItem);
   }

   /**
    * Resolves keys from the h5storageservice bundle with the class loader of
    * DatastorePropertyProvider, not through StorageStringUtil.
    */
   private String getLocalizedValue(String key) {
      return ResourceUtil.getString("h5storageservice",
            key, DatastorePropertyProvider.class.getClassLoader());
   }

   /**
    * Queries whether clustered VMDK support is enabled on the datastore.
    *
    * @param datastoreRef
    * @throws Exception
    */
   private boolean isVmdkEnabled(ManagedObjectReference datastoreRef)
         throws Exception {
      // Resolves the reference to a live Datastore; exceptions from the lookup or the call
      // propagate to populateVmdkDatastoreProperties.
      Datastore datastore = (Datastore) ManagedObjectUtil
            .getManagedObject(datastoreRef);
      return datastore.isClusteredVmdkEnabled();
   }

   private static PropertyValueData newPropValueDataWithKey(String labelKey,
         String value) {
      // Only the label is localized; the value is stored exactly as passed, including an empty
      // string.
      return PropertyValueData.newInstance(
            StorageStringUtil.getString(labelKey), value);
   }
}
