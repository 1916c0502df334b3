/*
 * Reads storage-policy capability metadata from the profile service and uses it to classify
 * namespaces and to normalize policy values. Namespace metadata is built one of two ways. When the
 * service reports the "dataService" feature, it comes from fetched capability schemas. Otherwise
 * vendor info is joined with capability metadata grouped per namespace, and both paths fill in a
 * default owner and line of service. updateValueTypesInSubProfiles walks sub-profile capability
 * instances, finds the matching namespace, capability and property metadata, and coerces numeric
 * values in place to the declared built-in type. Every member is static and the only non-constant
 * state is none, apart from the logger.
 */
package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.NamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorResourceTypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo.LineOfServiceEnum;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.impl.PbmServiceUnableToConnectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has only static members; each method works on the arrays and objects passed in or fetched, and
 * several of them modify those objects in place rather than copying them.
 */
public class MetadataUtil {

   // profile engine's namespace for data service capabilities
   public static final String DATA_SERVICE_REFERENCES_NAMESPACE = "com.vmware.storageprofile.dataservice";

   // this is the capability namespace for tag-based policies
   public static final String TAG_CAPABILITY_NAMESPACE = "http://www.vmware.com/storage/tag";

   /**
    * Namespace of the common standard capabilities; localizeNamespaceId gives it a localized title
    * and isVendorNamespace excludes it.
    */
   public static final String VMWARE_COMMON_NAMESPACE = "com.vmware.storageprofile.std";

   /**
    * Compared ignoring case in isVendorNamespace but exactly in localizeNamespaceId, where it maps
    * to a null title.
    */
   public static final String LEGACY_IO_FILTER_NAMESPACE = "IOFILTERS";

   // default owner for namespaces that have none
   public static final String SPBM_DATA_DRIVEN_UI_OWNER = "spbmDataDrivenUI";

   // Namespaces for VMware IOFilters
   public static final String VMCRYPT_IOFILTER_NAMESPACE = "vmwarevmcrypt";
   /**
    * With the constant above, these are the only two ids isVmwareIoFilterNamespace accepts;
    * localizeNamespaceId appends the id to a resource key prefix.
    */
   public static final String SIOC_IOFILTER_NAMESPACE = "spm";

   // Namespaces for consumptionDomain
   public static final String CONSUMPTION_DOMAIN_NAMESPACE = "com.vmware.storage.consumptiondomain";

   public static final String DEFAULT_PROFILE_ID = "defaultId";

   private static final Log _logger = LogFactory.getLog(MetadataUtil.class);

   /**
    * Line of service assigned when a schema carries none, and assigned to every namespace built on
    * the vendor-info path.
    */
   private static final String DEFAULT_LINE_OF_SERVICE = LineOfServiceEnum.PERSISTENCE.toString();

   /**
    * True only when the instance, its id and the id's namespace are all non-null and the namespace
    * equals the data-service reference namespace; any null along that chain yields false instead
    * of an exception.
    */
   public static boolean isDataServiceReferenceCapability(CapabilityInstance capabilityInstance) {
      if ((capabilityInstance == null) || (capabilityInstance.id == null)
            || (capabilityInstance.id.namespace == null)) {
         return false;
      } else {
         return DATA_SERVICE_REFERENCES_NAMESPACE.equals(capabilityInstance.id.namespace);
      }
   }

   /**
    * Exact, case-sensitive match; a null id returns false because equals is called on the
    * constants.
    */
   public static boolean isVmwareIoFilterNamespace(String namespaceId) {
      return VMCRYPT_IOFILTER_NAMESPACE.equals(namespaceId)
            || SIOC_IOFILTER_NAMESPACE.equals(namespaceId);
   }

   /**
    * A namespace counts as vendor-defined when it is non-null and matches none of the five
    * built-in namespaces. The legacy IO-filter and consumption-domain checks ignore case and the
    * other three do not, so "IOFilters" is rejected while a differently cased tag namespace would
    * be accepted.
    */
   public static boolean isVendorNamespace(String namespace) {
      return (namespace != null) && !DATA_SERVICE_REFERENCES_NAMESPACE.equals(namespace)
            && !VMWARE_COMMON_NAMESPACE.equals(namespace)
            && !TAG_CAPABILITY_NAMESPACE.equals(namespace)
            && !LEGACY_IO_FILTER_NAMESPACE.equalsIgnoreCase(namespace)
            && !CONSUMPTION_DOMAIN_NAMESPACE.equalsIgnoreCase(namespace);
   }

   /**
    * Prefers the label from the namespace's info. When that info or its label is absent, it falls
    * back to localizeNamespaceId on the raw namespace id, and it returns null when the metadata or
    * its namespaceInfo is null.
    */
   public static String getLocalizedNamespaceTitle(NamespaceCapabilityMetadata namespaceMetadata) {
      if ((namespaceMetadata != null) && (namespaceMetadata.namespaceInfo != null)) {
         if ((namespaceMetadata.namespaceInfo.info != null)
               && (namespaceMetadata.namespaceInfo.info.label != null)) {
            return namespaceMetadata.namespaceInfo.info.label;
         } else {
            return localizeNamespaceId(namespaceMetadata.namespaceInfo.namespace);
         }
      } else {
         return null;
      }
   }

   /**
    * Maps a namespace id to display text. The common namespace and the two IO-filter namespaces
    * get resource-bundle strings, while the tag and legacy IO-filter namespaces get null so
    * callers can hide them. Any other id, including null, is returned unchanged.
    */
   public static String localizeNamespaceId(String namespaceId) {
      if (VMWARE_COMMON_NAMESPACE.equals(namespaceId)) {
         return PbmUtil.getLocalizedString("profile.namespace.vmwareCommonNamespace");
      } else if (MetadataUtil.isVmwareIoFilterNamespace(namespaceId)) {
         // For example the id spm yields the resource key profile.namespace.vmwareIoFilter.spm.
         return PbmUtil.getLocalizedString("profile.namespace.vmwareIoFilter." + namespaceId);
      } else if (TAG_CAPABILITY_NAMESPACE.equals(namespaceId)) { // hide Tag namespace
         return null;
      } else if (LEGACY_IO_FILTER_NAMESPACE.equals(namespaceId)) {
         return null;
      } else {
         return namespaceId;
      }
   }

   /**
    * For a data-service reference capability, the inner id of the capability's UniqueId is used as
    * the nested profile's unique id; every other instance, including null, gives null.
    */
   public static ProfileId getProfileIdFromCapabilityInstance(CapabilityInstance capabilityInstance) {
      if (isDataServiceReferenceCapability(capabilityInstance)) {
         ProfileId profileId = new ProfileId();
         profileId.uniqueId = capabilityInstance.id.id;
         return profileId;
      } else {
         return null;
      }
   }

   /**
    * Collects a ProfileId in encounter order for each data-service reference capability in each
    * sub-profile of each given profile. Duplicates are kept, and a null varargs array gives an
    * empty list.
    */
   public static List<ProfileId> getNestedProfileIds(Profile... profiles) {
      List<ProfileId> nestedProfileIds = new ArrayList<ProfileId>();
      if (profiles == null) {
         return nestedProfileIds;
      }
      for (Profile profile : profiles) {
         SubProfile[] subProfiles = RuleSetUtil.getSubProfiles(profile);
         if (subProfiles != null) {
            for (SubProfile subProfile : subProfiles) {
               if (subProfile.capability != null) {
                  for (CapabilityInstance capabilityInstance : subProfile.capability) {
                     if (MetadataUtil.isDataServiceReferenceCapability(capabilityInstance)) {
                        // The same check has just passed, so the conversion here never adds null
                        // to the list.
                        nestedProfileIds.add(MetadataUtil.getProfileIdFromCapabilityInstance(capabilityInstance));
                     }
                  }
               }
            }
         }
      }

      return nestedProfileIds;
   }

   /**
    * Ensure that the value types of the subprofiles' property instances match the value type of the
    * corresponding property metadata.
    *
    *
    * @param subProfiles
    * @param pbmService
    * @throws Exception
    */
   public static void updateValueTypesInSubProfiles(SubProfile[] subProfiles,
         PbmService pbmService, ResourceType resourceType) throws Exception {
      // A null sub-profile array or service means there is nothing to check; resourceType is
      // passed on to the metadata fetch without a check.
      if ((subProfiles == null) || (pbmService == null)) {
         return;
      }

      // Metadata is fetched once for all sub-profiles, and any exception from the fetch
      // propagates, so a connection failure aborts the whole update before any value is touched.
      NamespaceCapabilityMetadata[] namespacesMetadata = getNamespaceCapabilityMetadata(pbmService,
            resourceType);
      for (SubProfile subProfile : subProfiles) {
         if (subProfile.capability != null) {
            for (CapabilityInstance capabilityInstance : subProfile.capability) {
               // Instances without an id or constraints hold no values to convert.
               if ((capabilityInstance.id == null)
                     || ArrayUtils.isEmpty(capabilityInstance.constraint)) {
                  continue;
               }
               NamespaceCapabilityMetadata ciNamespace = getNamespaceMetadata(namespacesMetadata,
                     capabilityInstance.id.namespace);
               // An unknown namespace is logged and skipped, so the remaining capabilities are
               // still processed.
               if (ciNamespace == null) {
                  _logger.error("Failed to find namespace - " + capabilityInstance.id.namespace);
                  continue;
               }
               // getCapabilityMetadata matches only on the inner id string; the namespace was
               // already fixed by the lookup above.
               CapabilityMetadata cpMetadata = getCapabilityMetadata(
                     ciNamespace.capabilityMetadata, capabilityInstance.id);
               if ((cpMetadata == null) || (cpMetadata.propertyMetadata == null)) {
                  continue;
               }
               for (ConstraintInstance constraintInstance : capabilityInstance.constraint) {
                  if (ArrayUtils.isEmpty(constraintInstance.propertyInstance)) {
                     continue;
                  }
                  // Each matched property value is rewritten in place, so the caller's sub-profile
                  // objects end up holding the Java types the metadata declares.
                  for (PropertyInstance propInstance : constraintInstance.propertyInstance) {
                     PropertyMetadata propMetadata = getPropertyMetadata(
                           cpMetadata.propertyMetadata, propInstance.id);
                     if (propMetadata == null) {
                        _logger.warn("PropertyInstances don't match PropertyMetadata");
                        continue;
                     }
                     updateValueTypesInPropertyInstance(propInstance, propMetadata);
                  }
               }
            }
         }
      }
   }

   /**
    * Dispatches on the value's shape. A Range has both bounds converted and a DiscreteSet has each
    * element converted. Any other value is converted directly and written back to the instance.
    */
   private static void updateValueTypesInPropertyInstance(PropertyInstance propInstance,
         PropertyMetadata propMetadata) {
      if ((propInstance == null) || (propMetadata == null)) {
         return;
      }

      if (propInstance.value instanceof Range) { // If value is a Range
         Range rangeValue = (Range) propInstance.value;
         rangeValue.min = convertValue(rangeValue.min, propMetadata.type.typeName);
         rangeValue.max = convertValue(rangeValue.max, propMetadata.type.typeName);
      } else if (propInstance.value instanceof DiscreteSet) {
         updateValueTypesInDiscreteSet((DiscreteSet) propInstance.value, propMetadata);
      } else {
         propInstance.value = convertValue(propInstance.value, propMetadata.type.typeName);
      }
   }

   /**
    * Rewrites each slot of the set's values array in place using the property's declared type
    * name; a null set, values array or metadata leaves everything untouched.
    */
   private static void updateValueTypesInDiscreteSet(DiscreteSet discreteSet,
         PropertyMetadata propMetadata) {
      if ((discreteSet == null) || (discreteSet.values == null) || (propMetadata == null)) {
         return;
      }

      for (int i = 0; i < discreteSet.values.length; i++) {
         discreteSet.values[i] = convertValue(discreteSet.values[i], propMetadata.type.typeName);
      }
   }

   /**
    * valueOf needs the type name to be the exact name of a BuiltinTypesEnum constant. Only int,
    * long and double targets change the value, and any other constant returns it as given. A value
    * whose class the chosen helper does not handle also passes through unchanged.
    */
   private static Object convertValue(Object value, String valueTypeName) {
      BuiltinTypesEnum valueType = BuiltinTypesEnum.valueOf(valueTypeName);
      switch (valueType) {
      case XSD_INT:
         value = convertToXsdIntValue(value);
         break;
      case XSD_LONG:
         value = convertToXsdLongValue(value);
         break;
      case XSD_DOUBLE:
         value = convertToDoubleValue(value);
         break;
      }

      return value;
   }

   /*
    * Converts an Integer or Double value to a Long value for xsd:long properties.
    */
   private static Object convertToXsdLongValue(Object value) {
      // Double 7.9 becomes Long 7 because longValue truncates toward zero; a Long or any other
      // type is returned as is.
      if (value instanceof Integer) {
         value = ((Integer) value).longValue();
      } else if (value instanceof Double) { // If contains Double, truncate to long value
         value = ((Double) value).longValue();
      }

      return value;
   }

   /*
    * Converts a Double or Long value to an Integer value for xsd:int properties.
    */
   private static Object convertToXsdIntValue(Object value) {
      // Double 3.7 becomes Integer 3. A Long narrowed by intValue keeps only its low 32 bits, so
      // 4294967297L becomes 1.
      if (value instanceof Double) { // If contains Double, truncate to Integer value
         value = ((Double) value).intValue();
      } else if (value instanceof Long) { // If contains Long, convert to Integer
         value = ((Long) value).intValue();
      }

      return value;
   }

   /*
    * Converts an Integer or Long value to a Double value for xsd:double properties.
    */
   private static Object convertToDoubleValue(Object value) {
      // Integer 5 becomes Double 5.0; Long values beyond 2^53 can lose precision in doubleValue.
      if (value instanceof Integer) { // If contains Integer, convert to Double
         value = ((Integer) value).doubleValue();
      } else if (value instanceof Long) { // If contains Long, convert to Double
         value = ((Long) value).doubleValue();
      }

      return value;
   }

   /**
    * Returns the first entry whose id equals the given id, or null when none matches or either
    * argument is null.
    */
   public static PropertyMetadata getPropertyMetadata(PropertyMetadata[] props, String id) {
      if ((props == null) || (id == null)) {
         return null;
      }

      for (PropertyMetadata prop : props) {
         if (id.equals(prop.id)) {
            return prop;
         }
      }

      return null;
   }

   /**
    * Returns the first entry whose namespaceInfo.namespace equals the argument. Each element, its
    * namespaceInfo and its namespace are dereferenced directly, so all must be non-null; a null
    * namespace argument then matches nothing.
    */
   private static NamespaceCapabilityMetadata getNamespaceMetadata(
         NamespaceCapabilityMetadata[] namespacesMetadata, String namespace) {
      if (namespacesMetadata == null) {
         return null;
      }
      for (NamespaceCapabilityMetadata ns : namespacesMetadata) {
         if (ns.namespaceInfo.namespace.equals(namespace)) {
            return ns;
         }
      }
      return null;
   }

   /**
    * Skips null entries and entries without an id and compares only the inner id string. The
    * namespace part of UniqueId is not compared, so lookups should be made within one namespace's
    * array.
    */
   public static CapabilityMetadata getCapabilityMetadata(CapabilityMetadata[] cpContainer,
         CapabilityMetadata.UniqueId id) {
      if ((cpContainer == null) || (id == null) || (id.id == null)) {
         return null;
      }

      for (CapabilityMetadata cp : cpContainer) {
         if ((cp != null) && (cp.id != null) && id.id.equals(cp.id.id)) {
            return cp;
         }
      }

      return null;
   }

   /**
    * Fetches the namespace capability metadata for the specified resource type, for the specified
    * vCenter.
    */
   public static NamespaceCapabilityMetadata[] getNamespaceCapabilityMetadata(PbmService pbmService,
         ResourceType resourceType) throws Exception {
      // The feature flag selects the source: capability schemas when data services are supported,
      // otherwise vendor info joined with capability metadata for the resource type. resourceType
      // is only used on the second path. Connection and asynchronous execution failures are logged
      // and rethrown as the fault PbmUtil builds, while any other exception propagates unchanged.
      try {
         if (pbmService.isFeatureSupported("dataService")) {
            return getMetadataFromCapabilityObjectSchema(pbmService);
         } else {
            return getMetadataFromCapabilityMetadata(pbmService, resourceType);
         }
      } catch (PbmServiceUnableToConnectException
            | ExecutionException ex) {
         _logger.error("Failed to retrieve capability metadata: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /**
    * Fetches the same metadata as getNamespaceCapabilityMetadata, then localizes that array in
    * place against the service looked up by the given GUID and returns the same array.
    */
   public static NamespaceCapabilityMetadata[] getLocalizedNamespaceCapabilityMetadata(
         PbmService pbmService, ResourceType resourceType, String vcServiceGuid)
         throws Exception {
      NamespaceCapabilityMetadata[] namespacesMetadata = MetadataUtil.getNamespaceCapabilityMetadata(pbmService, resourceType);

      // Localize the namespace and capability metadata
      PbmLocalizationUtil.localizeNamespaceCapabilityMetadata(namespacesMetadata,
            VimSessionUtil.getService(vcServiceGuid));
      return namespacesMetadata;
   }

   /**
    * Builds namespace metadata in three steps that must run in this order: fetch vendor info,
    * index it by namespace, then fetch capability metadata and join each capability namespace with
    * its indexed info.
    */
   private static NamespaceCapabilityMetadata[] getMetadataFromCapabilityMetadata(
         PbmService pbmService, ResourceType resourceType) throws Exception {

      ProfileManager profileMgr = pbmService.getProfileManager();

      // Fetch vendor information
      VendorResourceTypeInfo[] vendorInfoList = getVendorResourceTypeInfo(profileMgr, resourceType);

      // assemble the namespace -> vendor info mapping
      HashMap<String, VendorInfo> vendorInfoMap = new HashMap<String, VendorInfo>();

      // assemble the namespace -> namespace info mapping
      HashMap<String, NamespaceInfo> namespaceInfoMap = new HashMap<String, NamespaceInfo>();

      // Initialize the metadata maps
      initializeMetadataMaps(vendorInfoMap, namespaceInfoMap, vendorInfoList);

      // retrieve capability metadata and assemble the namespace metadata
      return retrieveNamespaceCapabilityMetadata(vendorInfoMap, namespaceInfoMap, profileMgr,
            resourceType);
   }

   /**
    * Flattens every non-null namespaceInfo from all vendors' namespace entries into one list.
    * Duplicates across vendors are kept, unlike the first-wins maps built in
    * initializeMetadataMaps.
    */
   public static List<NamespaceInfo> getNamespaceInfo(PbmService pbmService,
         ResourceType resourceType) throws Exception {
      try {
         ProfileManager profileMgr = pbmService.getProfileManager();

         // Fetch vendor information
         VendorResourceTypeInfo[] vendorInfoList = getVendorResourceTypeInfo(profileMgr,
               resourceType);

         ArrayList<NamespaceInfo> namespaceInfoList = new ArrayList<NamespaceInfo>();

         if (!ArrayUtils.isEmpty(vendorInfoList)) {
            for (VendorResourceTypeInfo vendorResourceTypeInfo : vendorInfoList) {
               if (vendorResourceTypeInfo.vendorNamespaceInfo != null) {
                  for (VendorNamespaceInfo vendorNamespaceInfos : vendorResourceTypeInfo.vendorNamespaceInfo) {
                     if ((vendorNamespaceInfos != null)
                           && (vendorNamespaceInfos.namespaceInfo != null)) {
                        // Mutates the fetched objects, so the list holds the default owner
                        // wherever the server left the owner unset.
                        setDefaultNamespaceOwner(vendorNamespaceInfos.namespaceInfo);
                        namespaceInfoList.add(vendorNamespaceInfos.namespaceInfo);
                     }
                  }
               }
            }
         }

         return namespaceInfoList;
      } catch (PbmServiceUnableToConnectException
            | ExecutionException ex) {
         _logger.error("Failed to retrieve namespace info-s: ", ex);
         throw PbmUtil.getMethodFault(ex);
      }
   }

   /*
    * Assigns the default owner to a namespace that has no owner.
    */
   private static void setDefaultNamespaceOwner(NamespaceInfo namespaceInfo) {
      // A null namespaceInfo is ignored, and an owner that is already set is never overwritten.
      if ((namespaceInfo != null) && (namespaceInfo.owner == null)) {
         namespaceInfo.owner = SPBM_DATA_DRIVEN_UI_OWNER;
      }
   }

   /**
    * Fetches every capability schema with both filters null and converts each into one entry,
    * keeping the schema order; a null or empty reply gives an empty array, not null.
    */
   private static NamespaceCapabilityMetadata[] getMetadataFromCapabilityObjectSchema(
         PbmService pbmService) throws Exception {

      ProfileManager profileMgr = pbmService.getProfileManager();
      CapabilityObjectSchema[] capabilitySchemas = profileMgr.fetchCapabilitySchema(null, null);
      if (ArrayUtils.isEmpty(capabilitySchemas)) {
         return new NamespaceCapabilityMetadata[0];
      }

      NamespaceCapabilityMetadata[] namespaceCapabilityMetadata = new NamespaceCapabilityMetadata[capabilitySchemas.length];
      for (int i = 0; i < namespaceCapabilityMetadata.length; ++i) {
         namespaceCapabilityMetadata[i] = capabilitySchemaToNamespaceMetadata(capabilitySchemas[i]);
      }

      return namespaceCapabilityMetadata;
   }

   /**
    * Metadata without line-of-service info defaults to persistence, and null metadata gives null.
    * If the info exists but its lineOfService field is null, that null is returned.
    */
   public static String getNamespaceLineOfService(
         NamespaceCapabilityMetadata namespaceCapabilityMetadata) {
      if (namespaceCapabilityMetadata == null) {
         return null;
      } else if (namespaceCapabilityMetadata.lineOfServiceInfo != null) {
         return namespaceCapabilityMetadata.lineOfServiceInfo.lineOfService;
      } else {
         return LineOfServiceEnum.PERSISTENCE.toString();
      }
   }

   /**
    * Null metadata makes the lookup return null and so gives false here, while metadata without
    * line-of-service info counts as persistence.
    */
   public static boolean isPersistenceNamespace(
         NamespaceCapabilityMetadata namespaceCapabilityMetadata) {
      return LineOfServiceEnum.PERSISTENCE.toString().equals(
            getNamespaceLineOfService(namespaceCapabilityMetadata));
   }

   /**
    * Vendor and namespace info are shared with the schema, not copied, so setDefaultNamespaceOwner
    * also changes the schema's own namespace info.
    */
   private static NamespaceCapabilityMetadata capabilitySchemaToNamespaceMetadata(
         CapabilityObjectSchema capabilitySchema) {
      NamespaceCapabilityMetadata namespaceMetadata = new NamespaceCapabilityMetadata();
      namespaceMetadata.vendorInfo = capabilitySchema.vendorInfo;
      namespaceMetadata.namespaceInfo = capabilitySchema.namespaceInfo;
      setDefaultNamespaceOwner(namespaceMetadata.namespaceInfo);
      // A schema without a line of service gets a new LineOfServiceInfo set to the persistence
      // default.
      if (capabilitySchema.lineOfService != null) {
         namespaceMetadata.lineOfServiceInfo = capabilitySchema.lineOfService;
      } else {
         namespaceMetadata.lineOfServiceInfo = new LineOfServiceInfo();
         namespaceMetadata.lineOfServiceInfo.lineOfService = DEFAULT_LINE_OF_SERVICE;
      }

      // Flattens capabilities from all categories into one array in category order, skipping null
      // categories and categories with no capabilities.
      ArrayList<CapabilityMetadata> capabilityMetadata = new ArrayList<CapabilityMetadata>();
      if (!ArrayUtils.isEmpty(capabilitySchema.capabilityMetadataPerCategory)) {
         for (CapabilityObjectMetadataPerCategory capabilityObjectMetadataPerCategory : capabilitySchema.capabilityMetadataPerCategory) {
            if ((capabilityObjectMetadataPerCategory != null)
                  && (!ArrayUtils
                        .isEmpty(capabilityObjectMetadataPerCategory.capabilityMetadata))) {
               for (CapabilityMetadata capability : capabilityObjectMetadataPerCategory.capabilityMetadata) {
                  capabilityMetadata.add(capability);
               }
            }
         }
      }

      namespaceMetadata.capabilityMetadata = capabilityMetadata
            .toArray(new CapabilityMetadata[capabilityMetadata.size()]);

      return namespaceMetadata;
   }

   /**
    * Requests vendor info with a null first argument and blocks on the future until the reply
    * arrives. A null reply becomes an empty array, so callers can iterate without a null check.
    */
   private static VendorResourceTypeInfo[] getVendorResourceTypeInfo(
         ProfileManager profileManager, ResourceType resourceType) throws Exception {
      // Fetch vendor information.
      BlockingFuture<VendorResourceTypeInfo[]> vendorFuture = new BlockingFuture<VendorResourceTypeInfo[]>();
      profileManager.fetchVendorInfo(null, vendorFuture);
      VendorResourceTypeInfo[] vendorInfoList;
      // get blocks the calling thread; a failed call surfaces as ExecutionException, which the
      // public entry points catch and turn into a fault.
      vendorInfoList = vendorFuture.get();
      if (vendorInfoList == null) {
         vendorInfoList = new VendorResourceTypeInfo[0];
      }
      return vendorInfoList;
   }

   /**
    * Indexes vendor info and namespace info by namespace id. When several vendors or resource
    * types list the same namespace, the first entry wins because existing keys are never replaced.
    * Each namespace entry and its namespaceInfo must be non-null.
    */
   private static void initializeMetadataMaps(HashMap<String, VendorInfo> vendorInfoMap,
         HashMap<String, NamespaceInfo> namespaceInfoMap,
         VendorResourceTypeInfo[] vendorResourceTypeInfoList) {
      for (VendorResourceTypeInfo vendorResourceTypeInfo : vendorResourceTypeInfoList) {
         if (vendorResourceTypeInfo.vendorNamespaceInfo != null) {
            for (VendorNamespaceInfo vendorNamespaceInfos : vendorResourceTypeInfo.vendorNamespaceInfo) {
               String namespace = vendorNamespaceInfos.namespaceInfo.namespace;
               if (!vendorInfoMap.containsKey(namespace)) {
                  vendorInfoMap.put(namespace, vendorNamespaceInfos.vendorInfo);
               }
               if (!namespaceInfoMap.containsKey(namespace)) {
                  namespaceInfoMap.put(namespace, vendorNamespaceInfos.namespaceInfo);
               }
            }
         }
      }
   }

   /**
    * Creates one entry per namespace that has capabilities, so namespaces known only from vendor
    * info are left out. Entry order follows HashMap iteration. A capability namespace with no
    * namespace info aborts the whole call with a localized fault, while missing vendor info just
    * leaves vendorInfo null.
    */
   private static NamespaceCapabilityMetadata[] retrieveNamespaceCapabilityMetadata(
         HashMap<String, VendorInfo> vendorInfoMap,
         HashMap<String, NamespaceInfo> namespaceInfoMap, ProfileManager profileManager,
         ResourceType resourceType) throws Exception {
      HashMap<String, ArrayList<CapabilityMetadata>> capabilityMap = retrieveCapabilityMetadata(
            profileManager, resourceType);
      if (capabilityMap == null) {
         return new NamespaceCapabilityMetadata[0];
      }
      NamespaceCapabilityMetadata[] namespacesMetadata = new NamespaceCapabilityMetadata[capabilityMap
            .size()];
      int namespaceIndex = 0;
      for (String namespace : capabilityMap.keySet()) {
         namespacesMetadata[namespaceIndex] = new NamespaceCapabilityMetadata();
         namespacesMetadata[namespaceIndex].namespaceInfo = namespaceInfoMap.get(namespace);
         if (namespacesMetadata[namespaceIndex].namespaceInfo == null) {
            _logger.error("Missing namespaceInfo: " + namespace);
            throw PbmUtil.getMethodFault(PbmUtil
                  .getLocalizedException("error.missingNamespace", namespace));
         }
         namespacesMetadata[namespaceIndex].vendorInfo = vendorInfoMap.get(namespace);
         namespacesMetadata[namespaceIndex].capabilityMetadata = capabilityMap
               .get(namespace).toArray(new CapabilityMetadata[0]);
         // Every entry on this path gets the persistence default, since this source carries no
         // line of service.
         setDefaultNamespaceOwner(namespacesMetadata[namespaceIndex].namespaceInfo);
         namespacesMetadata[namespaceIndex].lineOfServiceInfo = new LineOfServiceInfo();
         namespacesMetadata[namespaceIndex].lineOfServiceInfo.lineOfService = DEFAULT_LINE_OF_SERVICE;
         ++namespaceIndex;
      }
      return namespacesMetadata;
   }

   /**
    * Fetches capability metadata for the resource type, blocking until it arrives, then groups
    * capabilities by their id's namespace. Each namespace's list keeps fetch order across
    * categories, and a null or empty reply gives an empty map.
    */
   private static HashMap<String, ArrayList<CapabilityMetadata>> retrieveCapabilityMetadata(
         ProfileManager profileManager, ResourceType resourceType) throws Exception {
      BlockingFuture<CapabilityObjectMetadataPerCategory[]> capabilitiesFuture = new BlockingFuture<CapabilityObjectMetadataPerCategory[]>();
      profileManager.fetchCapabilityMetadata(resourceType, null, capabilitiesFuture);
      CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategoryObjects = capabilitiesFuture
            .get();
      HashMap<String, ArrayList<CapabilityMetadata>> capabilityMap = new HashMap<String, ArrayList<CapabilityMetadata>>();
      if (ArrayUtils.isEmpty(capabilityMetadataPerCategoryObjects)) {
         return capabilityMap;
      }
      for (CapabilityObjectMetadataPerCategory capabilityMetadataPerCategory : capabilityMetadataPerCategoryObjects) {
         if ((capabilityMetadataPerCategory != null)
               && (!ArrayUtils.isEmpty(capabilityMetadataPerCategory.capabilityMetadata))) {
            for (CapabilityMetadata capability : capabilityMetadataPerCategory.capabilityMetadata) {
               String capabilityNamespace = capability.id.namespace;
               // For example, capabilities A and B in namespace x and C in namespace y, spread
               // over any categories, yield x -> [A, B] and y -> [C].
               if (!capabilityMap.containsKey(capabilityNamespace)) {
                  capabilityMap.put(capabilityNamespace, new ArrayList<CapabilityMetadata>());
               }
               capabilityMap.get(capabilityNamespace).add(capability);
            }
         }
      }
      return capabilityMap;
   }

   /**
    *
    * Returns a DiscreteSet from one of the allowedValue properties of the {@link PropertyMetadata}
    * instance. This has to be done because allowedValue can hold either a DiscreteSet or an array
    * of DiscreteSet objects. If an array is held the first element of the array is used.
    *
    * @param propertyMetadata
    *           PropertyMetadata from which to extract the DiscreteSet.
    * @return A DiscreteSet which holds allowed values on a PropertyMetadata instance.
    */
   public static DiscreteSet tryGetAllowedValueAsSet(PropertyMetadata propertyMetadata) {
      // Only the first array element is examined, so null is returned when it is not a DiscreteSet
      // even if later elements are. An allowed value of any other kind, such as a Range, also
      // gives null.
      if ((propertyMetadata == null) || (propertyMetadata.allowedValue == null)) {
         return null;
      }

      if (propertyMetadata.allowedValue instanceof DiscreteSet) {
         return (DiscreteSet) propertyMetadata.allowedValue;
      } else if (propertyMetadata.allowedValue instanceof Object[]) {
         Object[] allowedValueAsArray = (Object[]) propertyMetadata.allowedValue;
         if ((allowedValueAsArray != null) && (allowedValueAsArray.length > 0)
               && (allowedValueAsArray[0] instanceof DiscreteSet)) {
            return ((DiscreteSet) allowedValueAsArray[0]);
         }
      }

      return null;
   }

}
