/*
 * Fetches PBM capability metadata through the service's profile manager and uses it to convert
 * values inside sub-profile property instances, in place, to their declared XSD types.
 * getNamespaceCapabilityMetadata blocks on two asynchronous fetches, first vendor info and then
 * capability metadata for the resource type, groups capabilities by namespace, and pairs each
 * group with the first vendor and namespace info seen for that namespace.
 * updateValueTypesInSubProfiles calls it once per invocation and then finds namespace, capability
 * and property metadata for each property instance by id. Only XSD_INT and XSD_LONG targets change
 * a value; every other type passes through unchanged.
 */
package com.vmware.vsphere.client.pbm.util;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.NamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorResourceTypeInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.pbm.impl.PbmServiceUnableToConnectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to
 *  - update value types of PropertyInstance to be according to type of capability
 *  - retrieve PBM namespace capability metadata
 *  - retrieve PBM property & capability metadata
 */
public class MetadataUtil {

   private static final Log _logger = LogFactory.getLog(MetadataUtil.class);
   /**
    * Converts the values of the property instances in the given sub profiles
    * to the data types declared in the PBM capability metadata.
    */
   public static void updateValueTypesInSubProfiles(SubProfile[] subProfiles, PbmService pbmService, ResourceType type)
         throws Exception {

      // A null array or service returns before any remote fetch, leaving every value as it was.
      if (subProfiles == null ||
          pbmService == null) {
         return;
      }

      // The metadata is fetched once and shared by all sub profiles; fetch failures propagate out
      // of this method and leave no value converted.
      NamespaceCapabilityMetadata[] namespaceMetadatas =
            MetadataUtil.getNamespaceCapabilityMetadata(pbmService, type);

      for (SubProfile subProfile : subProfiles) {
         if (subProfile.capability != null) {
            for (CapabilityInstance capabilityInstance : subProfile.capability) {
               // An instance without an id has no namespace to look up, and one without
               // constraints has no values to convert, so both are skipped.
               if (capabilityInstance.id == null ||
                   ArrayUtil.isNullOrEmpty(capabilityInstance.constraint)) {
                  continue;
               }

               NamespaceCapabilityMetadata namespaceMetadata =
                     MetadataUtil.getNamespaceMetadata(namespaceMetadatas, capabilityInstance.id.namespace);

               // An unknown namespace is logged and only that capability instance is skipped; the
               // loop goes on with the rest.
               if (namespaceMetadata == null) {
                  _logger.error("Failed to find namespace - " + capabilityInstance.id.namespace);
                  continue;
               } else {
                  // The capability is matched only against the metadata list of its own namespace,
                  // because getCapabilityMetadata compares just the inner id string.
                  CapabilityMetadata metadata = getCapabilityMetadata(namespaceMetadata.capabilityMetadata,
                                                                      capabilityInstance.id);
                  if (metadata != null &&
                      metadata.propertyMetadata != null) {
                     for (ConstraintInstance constraintInstance : capabilityInstance.constraint) {
                        if (!ArrayUtil.isNullOrEmpty(constraintInstance.propertyInstance)) {
                           for (PropertyInstance propertyInstance : constraintInstance.propertyInstance) {
                              PropertyMetadata pMetadata = getPropertyMetadata(metadata.propertyMetadata,
                                                                               propertyInstance.id);
                              // A property with no matching metadata keeps its value unconverted.
                              if (pMetadata == null) {
                                 _logger.warn("PropertyInstances don't match PropertyMetadata");
                              } else {
                                 updateValueTypesInPropertyInstance(propertyInstance, pMetadata);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Range and DiscreteSet values are changed inside their existing objects, while a plain value
    * is replaced on the property instance itself.
    */
   private static void updateValueTypesInPropertyInstance(PropertyInstance propertyInstance, PropertyMetadata metadata) {
      if (propertyInstance == null || metadata == null) {
         return;
      }

      if (propertyInstance.value instanceof Range) {
         Range range = (Range) propertyInstance.value;
         // Both bounds use the same declared type, so a Range of Doubles 1.0 to 9.0 with type
         // XSD_INT becomes Integers 1 to 9.
         range.min = convertValue(range.min, metadata.type.typeName);
         range.max = convertValue(range.max, metadata.type.typeName);
      } else if (propertyInstance.value instanceof DiscreteSet) {
            updateValueTypesInDiscreteSet((DiscreteSet) propertyInstance.value, metadata);
      } else {
         propertyInstance.value = convertValue(propertyInstance.value, metadata.type.typeName);
      }
   }

   private static void updateValueTypesInDiscreteSet(DiscreteSet discreteSet, PropertyMetadata metadata) {
      if (discreteSet == null ||
          discreteSet.values == null ||
          metadata == null) {
         return;
      }
      // Each element is replaced at its own index in the existing array, so the set's length and
      // order stay the same.
      for (int index = 0; index < discreteSet.values.length; index++) {
         discreteSet.values[index]  = convertValue(discreteSet.values[index], metadata.type.typeName);
      }
   }

   private static Object convertValue(Object valueObj, String type) {
      // Enum.valueOf throws IllegalArgumentException when the type name matches no constant, and
      // NullPointerException when it is null; either one propagates out of
      // updateValueTypesInSubProfiles.
      BuiltinTypesEnum builtinType = BuiltinTypesEnum.valueOf(type);
      switch(builtinType) {
         // For example, a Double 5.9 becomes the Integer 5 under XSD_INT and the Long 5 under
         // XSD_LONG, while a String passes through under either type.
         case XSD_INT:
            return convertToXsdIntValue(valueObj);
         case XSD_LONG:
            return convertToXsdLongValue(valueObj);
         default:
            return valueObj;
      }
   }

   private static Object convertToXsdLongValue(Object valueObj) {
      if (valueObj instanceof Integer) {
         // An Integer is widened without loss, so 7 becomes 7L.
         return new Long((Integer) valueObj);
      } else if (valueObj instanceof Double) {
         // longValue truncates toward zero, so -2.7 becomes -2L.
         return new Long(((Double) valueObj).longValue());
      } else {
         return valueObj;
      }
   }

   private static Object convertToXsdIntValue(Object valueObj) {
      if (valueObj instanceof Double) {
         // Java's narrowing conversion truncates toward zero and saturates at the int limits, so
         // 3.0e10 becomes 2147483647; an Integer or any other type is returned unchanged.
         return ((Double) valueObj).intValue();
      } else {
         return valueObj;
      }
   }

   /**
    * A linear scan where the first entry with an equal id wins; a null id or null array yields
    * null, which the caller treats as no metadata.
    */
   private static PropertyMetadata getPropertyMetadata(PropertyMetadata[] metadata, String propertyId) {
      if (metadata == null || propertyId == null) {
         return null;
      }

      for (PropertyMetadata pMetadata : metadata) {
         if (propertyId.equals(pMetadata.id)) {
            return pMetadata;
         }
      }

      return null;
   }

   /**
    * Entries without namespaceInfo are skipped, which also drops capability groups whose namespace
    * was absent from the vendor info.
    */
   private static NamespaceCapabilityMetadata getNamespaceMetadata(NamespaceCapabilityMetadata[] metadat,
                                                                       String namespace) {
      if (metadat == null) {
         return null;
      }

      for (NamespaceCapabilityMetadata metadata : metadat) {
         if (metadata.namespaceInfo != null &&
             metadata.namespaceInfo.namespace.equals(namespace)) {
            return metadata;
         }
      }

      return null;
   }

   /**
    * Only the inner id string is compared, not the namespace, so the caller must pass a list
    * already narrowed to one namespace.
    */
   private static CapabilityMetadata getCapabilityMetadata(CapabilityMetadata[] metadat, UniqueId id) {
      if (metadat == null || id == null || id.id == null) {
         return null;
      }

      for (CapabilityMetadata metadata : metadat) {
         if (metadata != null &&
             metadata.id != null &&
             id.id.equals(metadata.id.id)) {
            return metadata;
         }
      }

      return null;
   }

   /**
    *  Get capabilityMetadata & vendor info for the given resource type
    */
   public static NamespaceCapabilityMetadata[] getNamespaceCapabilityMetadata(PbmService pbmService, ResourceType type)
         throws Exception {

      ProfileManager manager = null;
      try {
         // Connection failures and ExecutionException from the blocking fetches are logged and
         // rethrown as the method fault from PbmUtil; any other exception propagates unchanged.
         manager = pbmService.getProfileManager();
         VendorResourceTypeInfo[] vendorInfos = getVendorResourceTypeInfo(manager, type);

         HashMap<String, VendorInfo> vInfoMap = new HashMap<String, VendorInfo>();
         HashMap<String, NamespaceInfo> nsInfoMap = new HashMap<String, NamespaceInfo>();
         // The maps must be filled before retrieveNamespaceCapabilityMetadata, which attaches
         // vendor and namespace info to each capability group.
         initializeMetadataMaps(vInfoMap, nsInfoMap, vendorInfos);

         return retrieveNamespaceCapabilityMetadata(vInfoMap, nsInfoMap, manager, type);

      } catch (PbmServiceUnableToConnectException e) {
         _logger.error("Failed to retrieve capbility metadata: " , e);
         throw PbmUtil.getMethodFault(e);
      } catch (ExecutionException e) {
         _logger.error("Failed to retrieve capbility metadata: " , e);
         throw PbmUtil.getMethodFault(e);
      }
   }

   /**
    *  Get VendorResourceTypeInfo
    */
   private static VendorResourceTypeInfo[] getVendorResourceTypeInfo(ProfileManager manager, ResourceType type)
         throws Exception {
      // The future turns the asynchronous call into a blocking one, because get() waits for the
      // result.
      BlockingFuture<VendorResourceTypeInfo[]> future =
            new BlockingFuture<VendorResourceTypeInfo[]>();
      // Unlike the capability metadata fetch, this call is not given the resource type.
      manager.fetchVendorInfo(null, future);
      VendorResourceTypeInfo[] vendorInfos = future.get();
      // A null result becomes an empty array so that initializeMetadataMaps can iterate without a
      // null check.
      if (vendorInfos == null) {
         vendorInfos = new VendorResourceTypeInfo[0];
      }
      return vendorInfos;
   }

   /**
    *  initialize metadata maps
    */
   private static void initializeMetadataMaps(HashMap<String, VendorInfo> vInfoMap,
                                              HashMap<String, NamespaceInfo> nsInfoMap,
                                              VendorResourceTypeInfo[] vendorInfos) {
      // Both maps are keyed by the namespace string.
      for (VendorResourceTypeInfo vi : vendorInfos) {
         if (vi.vendorNamespaceInfo != null) {
            for (VendorNamespaceInfo v : vi.vendorNamespaceInfo) {
               String ns = v.namespaceInfo.namespace;
               // The first vendor seen for a namespace wins; if two vendors declare the same
               // namespace, the later vendorInfo and namespaceInfo are ignored.
               if (!vInfoMap.containsKey(ns)) {
                  vInfoMap.put(ns, v.vendorInfo);
               }
               if (!nsInfoMap.containsKey(ns)) {
                  nsInfoMap.put(ns, v.namespaceInfo);
               }
            }
         }
      }
   }

   /**
    *  Retrieve namespace capability metadata
    */
   private static NamespaceCapabilityMetadata[] retrieveNamespaceCapabilityMetadata(
                                                     HashMap<String, VendorInfo> vInfoMap,
                                                     HashMap<String, NamespaceInfo> nsInfoMap,
                                                     ProfileManager manager,
                                                     ResourceType type)
         throws Exception {

      HashMap<String, ArrayList<CapabilityMetadata>> capabilityMetadatasMap =
            retrieveCapabilityMetadata(manager, type);

      if (capabilityMetadatasMap == null) {
       return new NamespaceCapabilityMetadata[0];
      }

      // There is one entry per namespace that has capability metadata, so namespaces that appear
      // only in vendor info are left out, and a namespace missing from the vendor maps gets null
      // namespaceInfo and vendorInfo.
      NamespaceCapabilityMetadata[] namespaceCapabilityMetadata =
            new NamespaceCapabilityMetadata[capabilityMetadatasMap.size()];

      int index = 0;

      // The HashMap's iteration order is unspecified, so the order of the result array is
      // arbitrary.
      for (String ns : capabilityMetadatasMap.keySet()) {
         namespaceCapabilityMetadata[index] = new NamespaceCapabilityMetadata();
         namespaceCapabilityMetadata[index].namespaceInfo = nsInfoMap.get(ns);
         namespaceCapabilityMetadata[index].vendorInfo = vInfoMap.get(ns);
         namespaceCapabilityMetadata[index].capabilityMetadata =
               capabilityMetadatasMap.get(ns).toArray(new CapabilityMetadata[0]);
         index += 1;
      }

      return namespaceCapabilityMetadata;
   }

   /**
    *  Retrieve capability metadata
    */
   private static HashMap<String, ArrayList<CapabilityMetadata>>
   retrieveCapabilityMetadata(ProfileManager manager, ResourceType type)
         throws Exception {
      BlockingFuture<CapabilityObjectMetadataPerCategory[]> future =
            new BlockingFuture<CapabilityObjectMetadataPerCategory[]>();

      // The resource type narrows the fetch, and the vendor argument is left null.
      manager.fetchCapabilityMetadata(type, /* vendorUuid */null, future);

      CapabilityObjectMetadataPerCategory[] metadataPerCategory = future.get();
      HashMap<String, ArrayList<CapabilityMetadata>> capabilityMetadatasMap =
            new HashMap<String, ArrayList<CapabilityMetadata>>();

      // A null or empty reply yields an empty map, which the caller turns into an empty result
      // array.
      if (ArrayUtil.isNullOrEmpty(metadataPerCategory)) {
         return capabilityMetadatasMap;
      }

      for (CapabilityObjectMetadataPerCategory cmPerCategory : metadataPerCategory) {
         if (cmPerCategory != null && !ArrayUtil.isNullOrEmpty(cmPerCategory.capabilityMetadata)) {
            for (CapabilityMetadata capabilityMetadata : cmPerCategory.capabilityMetadata) {
               // Capabilities are merged across categories, so a namespace that appears in two
               // categories gets one list in encounter order.
               String namespace = capabilityMetadata.id.namespace;
               if (!capabilityMetadatasMap.containsKey(namespace)) {
                  capabilityMetadatasMap.put(namespace,
                        new ArrayList<CapabilityMetadata>());
               }
               capabilityMetadatasMap.get(namespace).add(capabilityMetadata);
            }
         }
      }
      return capabilityMetadatasMap;
   }
}
