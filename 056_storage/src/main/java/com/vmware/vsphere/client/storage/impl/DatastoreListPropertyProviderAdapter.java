/*
 * Computes three derived datastore properties for a datastore list query by running a second query
 * for the raw properties they depend on. getProperties merges the requested names and parameters
 * from every PropertySpec and maps them to raw names (hostMount or vStorageSupported). It fetches
 * those through the DataService and builds one ResultItem per fetched item, filled by the process
 * methods. Per-host answers need a HostSystem reference passed as the parameter of the requested
 * property: without one, host mount info is left out and hardware acceleration falls back to the
 * datastore-wide flag. Storage policy names are never queried; they are copied from
 * StoragePolicyNameParam parameters matched to each datastore by uid.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FileSystemVolumeInfo;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.provisioning.storage.StoragePolicyNameParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider that is responsible to compute datastore properties for a datastore
 * list query.
 */
public class DatastoreListPropertyProviderAdapter implements
                                                 PropertyProviderAdapter {
   private static final Log _logger = LogFactory.getLog(DatastoreListPropertyProviderAdapter.class);
   /**
    * Provided property whose value is the MountInfo of the datastore on the host given as this
    * property's parameter.
    */
   private static final String DATASTORE_HOST_MOUNT_INFO = "datastoreHostMountInfo";
   private static final String DATASTORE_HW_ACCELERATION_SUPPORTED = "hardwareAccelerationSupported";
   /**
    * Raw datastore property fetched only when no host parameter is given; its Boolean value is
    * turned into a VStorageSupportStatus name.
    */
   private static final String DATASTORE_HW_ACCELERATION_SUPPORTED_ON_ALL = "vStorageSupported";
   private static final String DATASTORE_STORAGE_POLICY_NAME = "storagePolicyName";
   /**
    * Raw datastore property holding the HostMount array; both host-specific provided properties
    * read it.
    */
   private static final String HOST_MOUNT = "hostMount";

   /**
    * Used both for the main raw-property query and for the per-host file system volume queries.
    */
   private final DataService _dataService;

   public DatastoreListPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         DataService dataService) {
      // Registers this adapter as the provider of the Datastore properties named in
      // getProvidedTypeInfos.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   /**
    * Declares a single TypeInfo for type "Datastore" listing the three provided property names.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = Datastore.class.getSimpleName();
      ti.properties = new String[] { DATASTORE_HOST_MOUNT_INFO,
                                     DATASTORE_HW_ACCELERATION_SUPPORTED,
                                     DATASTORE_STORAGE_POLICY_NAME };
      return new TypeInfo[] { ti };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request is rejected here, before any field of it is read.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // Names from all specs are merged, so duplicates collapse; parameters from all specs are
      // pooled, so a parameter is found by property name whichever spec carried it.
      Set<String> reqPropSet = new HashSet<String>();
      List<ParameterSpec> params = new ArrayList<ParameterSpec>();
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
         if (!ArrayUtils.isEmpty(propSpec.parameters)) {
            params.addAll(Arrays.asList(propSpec.parameters));
         }
      }

      // Example: hardwareAccelerationSupported with no host parameter yields
      // ["vStorageSupported"]; datastoreHostMountInfo plus hardwareAccelerationSupported, each
      // with a host parameter, yields ["hostMount"] once. storagePolicyName adds nothing.
      String[] queryProps = getRequestedQueryProps(reqPropSet, params);

      QuerySpec query = QueryUtil.buildQuerySpec(objects, queryProps);

      ResultSet propValues = null;
      try {
         propValues = QueryUtil.getData(_dataService, query);
      }  catch (Exception e) {
         // Any exception from the inner query returns a result that carries only the error and no
         // items.
         return createErrorResult(e);
      }

      ResultSet resultSet = new ResultSet();
      // An error reported by the inner query is passed through alongside the computed items.
      resultSet.error = propValues.error;

      ResultItem[] items = new ResultItem[propValues.items.length];
      int index = 0;
      // Produces one output item per inner item, in the same order and with the same
      // resourceObject; the raw values are dropped and replaced by the computed ones.
      for (ResultItem ri : propValues.items) {
         PropertyValue[] computedValues = processResultSet(reqPropSet, ri, params);

         ResultItem resItem = new ResultItem();
         resItem.resourceObject = ri.resourceObject;
         items[index] = resItem;
         resItem.properties = computedValues;
         index++;
      }

      resultSet.items = items;
      return resultSet;
   }

   /**
    * A set is used so hostMount is queried once even when both host-specific properties need it.
    */
   private String[] getRequestedQueryProps(Set<String> reqProps, List<ParameterSpec> params) {
      Set<String> queryProps = new HashSet<String>();

      if (shouldFetchHostMountInfo(reqProps, params)) {
         queryProps.add(HOST_MOUNT);
      }

      if (reqProps.contains(DATASTORE_HW_ACCELERATION_SUPPORTED)) {
         // Chooses hostMount when a host parameter was given for this property, otherwise
         // vStorageSupported.
         queryProps.add(hardwareAccelerationSupportedPropertyName(params));
      }

      return queryProps.toArray(new String[queryProps.size()]);
   }

   /**
    * Computed values come in a fixed order (host mount info, hardware acceleration, storage policy
    * name), each at most once and only when its condition holds.
    */
   private PropertyValue[] processResultSet(
         Set<String> reqProps,
         ResultItem ri,
         List<ParameterSpec> params) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();

      if (shouldFetchHostMountInfo(reqProps, params)) {
         processHostMountInfo(ri, results, params);
      }

      if (reqProps.contains(DATASTORE_HW_ACCELERATION_SUPPORTED)) {
         processHwAccelerationSupported(ri, results, params);
      }

      if (shouldFetchStoragePolicyName(reqProps, params)) {
         processStoragePolicyName(ri, results, params);
      }

      return results.toArray(new PropertyValue[results.size()]);
   }

   private void processHostMountInfo(ResultItem ri, ArrayList<PropertyValue> propValues,
         List<ParameterSpec> params) {
      // The host reference is non-null here because shouldFetchHostMountInfo already required it;
      // the value is still null when the datastore has no mount on that host.
      ManagedObjectReference hostRef = getHostParamForMountInfo(params);
      MountInfo resultHostMountInfo = findDatastoreMountByHost(ri, params, hostRef);
      propValues.add(
            createPropValue(DATASTORE_HOST_MOUNT_INFO, resultHostMountInfo, ri.resourceObject));
   }

   private void processHwAccelerationSupported(ResultItem ri, ArrayList<PropertyValue> propValues,
         List<ParameterSpec> params) {
      ManagedObjectReference hostRef = getHostParamForHwAcceleration(params);
      String hwAccSupported = null;
      // Without a host, the datastore-wide flag decides: true gives "vStorageSupported", false
      // gives "vStorageUnknown", and a missing property leaves null.
      if (hostRef == null) {
         for (PropertyValue pv : ri.properties) {
            if (DATASTORE_HW_ACCELERATION_SUPPORTED_ON_ALL.equals(pv.propertyName)) {
               hwAccSupported = ((Boolean)pv.value) ?
                     FileSystemMountInfo.VStorageSupportStatus.vStorageSupported.name() :
                     FileSystemMountInfo.VStorageSupportStatus.vStorageUnknown.name();
               break;
            }
         }
      } else {
         // With a host, the datastore's mount path on that host is matched against that host's
         // file system mounts. Each item costs one extra data service query, and a failed lookup
         // at either step gives null.
         MountInfo dsMountInfo = findDatastoreMountByHost(ri, params, hostRef);
         String path = dsMountInfo != null ? dsMountInfo.path : null;

         FileSystemMountInfo fsMountInfo = findFileSystemMountByPath(hostRef, path);
         hwAccSupported = fsMountInfo != null ? fsMountInfo.vStorageSupport : null;
      }

      propValues.add(createPropValue(DATASTORE_HW_ACCELERATION_SUPPORTED, hwAccSupported,
            ri.resourceObject));
   }

   private void processStoragePolicyName(ResultItem ri, ArrayList<PropertyValue> propValues,
         List<ParameterSpec> params) {
      // The parameter may arrive as a typed array or as a plain Object[]; getParamForProperty
      // converts the latter.
      StoragePolicyNameParam[] parameter =
            getParamForProperty(params, DATASTORE_STORAGE_POLICY_NAME, StoragePolicyNameParam[].class);

      if (ArrayUtils.isEmpty(parameter)) {
         propValues.add(createPropValue(DATASTORE_STORAGE_POLICY_NAME, null, ri.resourceObject));
      } else {
         // The first parameter whose storage uid equals this datastore's uid supplies the profile
         // names. With no parameter or no match the property is still added, with a null value.
         String uid = QueryUtil.getReferenceUid(ri.resourceObject);

         for (StoragePolicyNameParam param : parameter) {
            String paramObjectUid = QueryUtil.getReferenceUid(param.storage);
            if (uid.equals(paramObjectUid)) {
               propValues.add(createPropValue(DATASTORE_STORAGE_POLICY_NAME,
                     param.profileNames, ri.resourceObject));

               return;
            }
         }

         propValues.add(createPropValue(DATASTORE_STORAGE_POLICY_NAME, null, ri.resourceObject));
      }
   }

   /**
    * Returns the mountInfo of the first HostMount whose key equals hostRef. It returns null when
    * hostRef is null, hostMount is absent or empty, or nothing matches.
    */
   private MountInfo findDatastoreMountByHost(
         ResultItem ri, List<ParameterSpec> params, ManagedObjectReference hostRef) {
      MountInfo resultHostMountInfo = null;

      Datastore.HostMount[] hostMountArray = getPropertyValue(ri, HOST_MOUNT);
      if ((hostRef != null) && (!ArrayUtils.isEmpty(hostMountArray))) {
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
    * Queries the host's config.fileSystemVolume and returns the first FileSystemMountInfo, across
    * all volumes, whose mount path equals path. Returns null for null arguments, a failed query
    * (logged) or an empty result.
    */
   private FileSystemMountInfo findFileSystemMountByPath(ManagedObjectReference hostRef, String path) {
      FileSystemMountInfo result = null;

      if ((hostRef != null) && (path != null)) {
         Object objects[] = { hostRef };
         String[] queryProps = { "config.fileSystemVolume" };
         QuerySpec query = QueryUtil.buildQuerySpec(objects, queryProps);

         ResultSet propValues = null;
         try {
            propValues = QueryUtil.getData(_dataService, query);
         } catch (Exception e) {
            _logger.error("Failed to retrieve the host mount info:" + e.getMessage(), e);
            return result;
         }
         if (ArrayUtil.isNullOrEmpty(propValues.items)
               || ArrayUtil.isNullOrEmpty(propValues.items[0].properties)) {
            return result;
         }

         // Only the first property of the first item is read, since the query names one object and
         // one property.
         PropertyValue propVal = propValues.items[0].properties[0];
         FileSystemVolumeInfo[] volumes = null;
         if (propVal.value instanceof FileSystemVolumeInfo[]) {
            volumes = (FileSystemVolumeInfo[])propVal.value;
         } else {
            // The value may be a single FileSystemVolumeInfo rather than an array; it is wrapped,
            // or replaced by an empty array when null, so the loop below handles both forms.
            FileSystemVolumeInfo info = (FileSystemVolumeInfo)propVal.value;
            volumes = info != null ? new FileSystemVolumeInfo[] { info } : new FileSystemVolumeInfo[0];
         }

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

   private PropertyValue createPropValue(String name, Object value, Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   private ResultSet createErrorResult(Exception fault) {
      ResultSet resultSet = new ResultSet();
      resultSet.error = fault;
      return resultSet;
   }

   /**
    * Returns the value of the first property with the given name, cast unchecked to the caller's
    * type, or null if none matches.
    */
   private static <T> T getPropertyValue(ResultItem resItem, String propName) {
      for (PropertyValue propVal : resItem.properties) {
         if (propVal.propertyName.equals(propName)) {
            return (T)propVal.value;
         }
      }
      return null;
   }

   /**
    * True only when datastoreHostMountInfo is requested and a HostSystem reference is given as its
    * parameter.
    */
   private boolean shouldFetchHostMountInfo(
         Set<String> reqProps,
         List<ParameterSpec> params) {
      boolean result = false;
      if (reqProps.contains(DATASTORE_HOST_MOUNT_INFO)) {
         if (getHostParamForMountInfo(params) != null) {
            result = true;
         }
      }
      return result;
   }

   private String hardwareAccelerationSupportedPropertyName(List<ParameterSpec> params) {
      if (getHostParamForHwAcceleration(params) != null) {
         return HOST_MOUNT;
      }
      return DATASTORE_HW_ACCELERATION_SUPPORTED_ON_ALL;
   }

   /**
    * Depends only on the request; unlike host mount info, no parameter is needed for the property
    * to be produced.
    */
   private boolean shouldFetchStoragePolicyName(
         Set<String> reqProps,
         List<ParameterSpec> params) {
      if (reqProps.contains(DATASTORE_STORAGE_POLICY_NAME)) {
         return true;
      }
      return false;
   }

   private ManagedObjectReference getHostParamForMountInfo(List<ParameterSpec> params) {
      return getHostParamForProperty(params, DATASTORE_HOST_MOUNT_INFO);
   }

   private ManagedObjectReference getHostParamForHwAcceleration(List<ParameterSpec> params) {
      return getHostParamForProperty(params, DATASTORE_HW_ACCELERATION_SUPPORTED);
   }

   /**
    * Returns the first parameter for the property that is a ManagedObjectReference of type
    * HostSystem. A reference of another type, such as a Datastore, is skipped.
    */
   private ManagedObjectReference getHostParamForProperty(
         List<ParameterSpec> params,
         String property) {
      if (CollectionUtils.isEmpty(params)) {
         return null;
      }
      for (ParameterSpec param : params) {
         if (param.propertyName.equals(property)
               && param.parameter instanceof ManagedObjectReference) {
            ManagedObjectReference result = (ManagedObjectReference)param.parameter;
            if (result.getType().equals(HostSystem.class.getSimpleName())) {
               return result;
            }
         }
      }
      return null;
   }

   /**
    * Returns the first non-null parameter for the property that is an instance of clazz. For an
    * array clazz, it also accepts a non-empty array whose first element is of the component type,
    * copied into a typed array. Example: Object[]{StoragePolicyNameParam} with
    * StoragePolicyNameParam[].class is converted; an empty array is skipped.
    */
   @SuppressWarnings("unchecked")
   private <T> T getParamForProperty(List<ParameterSpec> params, String propertyName,
         Class<T> clazz) {
      if (CollectionUtils.isEmpty(params)) {
         return null;
      }
      Class<?> componentClazz = clazz.isArray() ? clazz.getComponentType() : null;
      for (ParameterSpec param : params) {
         if (param.propertyName.equals(propertyName)) {
            Object value = param.parameter;
            if (value == null) {
               continue;
            }
            if (clazz.isInstance(value)) {
               return clazz.cast(value);
            } else if (componentClazz != null && value.getClass().isArray()) {
               Object[] valueAsArray = (Object[])value;
               if (valueAsArray.length > 0 && componentClazz.isInstance(valueAsArray[0])) {
                  return clazz.cast(ArrayUtil.getTypedArray(valueAsArray, componentClazz));
               }
            }
         }
      }
      return null;
   }
}
