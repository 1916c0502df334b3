/*
 * Computes three derived properties of com.vmware.content.Library objects: vcenterName,
 * vcenterIcon and backingDatastores. It computes them from source values the data service passes
 * in with each request. setDsExtensionRegistry registers the adapter with TypeInfo that tells, for
 * each derived property, which source property it needs. The data service then calls getProperties
 * with those source values grouped by object. getProperties keeps only the known requested names.
 * For each object that has source values, it builds a ResultItem whose values come from
 * computeResultSet.
 */
package com.vmware.vsphere.client.library.impl;

import com.vmware.content.library.StorageBacking;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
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
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.library.util.LibraryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Property provider adapter registered through the data service extension registry.
 * This adapter will provide the derived properties specified for Library type - vcenterName, vcenterIcon and backingDatastores
 */

public class LibraryPropertyProviderAdapter implements DerivedPropertyProviderAdapter {

   public static final String VCENTER_NAME = "vcenterName";
   public static final String BACKING_DATASTORES = "backingDatastores";
   public static final String VCENTER_ICON = "vcenterIcon";
   /**
    * Serves two purposes: it filters requested names in getProperties and lists the properties
    * declared in getTypeInfos.
    */
   public static final String[] ALL_PROPERTIES = {
         VCENTER_NAME,
         BACKING_DATASTORES,
         VCENTER_ICON,
   };
   public static final Set<String> ALL_PROPERTIES_SET = Collections
         .unmodifiableSet(new HashSet<String>(Arrays.asList(ALL_PROPERTIES)));

   /**
    * Source property keys. getTypeInfos declares them and the compute methods look them up, so the
    * two must stay identical.
    */
   public static final String VC_GUID_PROP = "com.vmware.content.LibraryModel/serverGuid";
   public static final String STORAGE_BACKINGS_PROP = "com.vmware.content.LibraryModel/storageBackings";

   private static final Log _logger = LogFactory.getLog(LibraryPropertyProviderAdapter.class);

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);
      Validate.notNull(propertyRequest.objects);
      Validate.notNull(propertyRequest.properties);

      // Which properties are requested
      Set<String> requestedProperties = new HashSet<String>();
      // Unknown property names are dropped silently. A request naming only unknown properties
      // therefore leaves the set empty and is rejected below.
      for (PropertySpec propSpec : propertyRequest.properties) {
         for (String propName : propSpec.propertyNames) {
            if (ALL_PROPERTIES_SET.contains(propName)) {
               requestedProperties.add(propName);
            }
         }
      }
      if (requestedProperties.isEmpty()) {
         _logger.error("No properties requested.");
         throw new IllegalArgumentException(LibraryUtil.getLocalizedString("error.emptyProperties"));
      }

      // Objects
      Object[] objects = propertyRequest.objects;
      // A null or empty object array returns null rather than an empty ResultSet.
      if (ArrayUtils.isEmpty(objects)) {
         _logger.warn("No object reference retrieved.");
         return null;
      }

      // Result set
      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();

      // Iterate objects requested
      for (Object obj : objects) {
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(obj);
         // Objects without source values get no ResultItem. The result can therefore hold fewer
         // items than were requested.
         if (sourcePropertyValuesMap != null) {
            ResultItem resItem = new ResultItem();
            resItem.resourceObject = obj;
            PropertyValue[] computedValues = computeResultSet(
                  requestedProperties, sourcePropertyValuesMap,
                  resItem.resourceObject);
            resItem.properties = computedValues;
            resultItems.add(resItem);
         }
      }
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   public void setDsExtensionRegistry(DataServiceExtensionRegistry dsExtensionRegistry) {
      if (dsExtensionRegistry != null) {
         // Registers this adapter for the Library type, together with its derived-property
         // declarations, as soon as the registry is injected. A null registry fails immediately.
         dsExtensionRegistry.registerDataAdapter(this, getTypeInfos());
      } else {
         throw new IllegalArgumentException("DataServiceExtensionRegistry null reference provided.");
      }
   }

   private PropertyValue[] computeResultSet(Set<String> reqProps,
         Map<String, Object> propertyValuesMap,
         Object resourceObject) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();

      // Values are appended in name, icon, datastores order, and only for the properties that were
      // requested.
      if (reqProps.contains(VCENTER_NAME)) {
         computeVCenterName(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(VCENTER_ICON)) {
         computeVCenterIcon(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(BACKING_DATASTORES)) {
         computeBackingDatastores(propertyValuesMap, results, resourceObject);
      }

      return results.toArray(new PropertyValue[] {});
   }

   private void computeVCenterName(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues,
         Object resourceObject) {
      String vCenterName = null;

      String vcGuid = (String) propertyValuesMap.get(VC_GUID_PROP);

      // If the lookup throws, the error is logged and the property is still returned with a null
      // value.
      try {
         vCenterName = VcServiceUtil.getServiceName(vcGuid);
      } catch (Exception e) {
         _logger.error(e);
      }
      propValues.add(createPropValue(VCENTER_NAME, vCenterName, resourceObject));
   }

   private void computeVCenterIcon(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues,
         Object resourceObject) {
      // The default icon is kept unless the service is confirmed to be a cloud vCenter. An
      // exception from that check also leaves the default.
      String vCenterIcon = "vsphere-icon-vcenter";

      String vcGuid = (String) propertyValuesMap.get(VC_GUID_PROP);
      // Obtained outside the try, so a failure here is not caught by the handler below.
      VcService vcService = VimSessionUtil.getService(vcGuid);
      try {
         if (VcServiceUtil.isCloudVc(vcService)) {
            vCenterIcon = "vsphere-icon-cloud-vcenter";
         }
      } catch (Exception e) {
         _logger.error(e);
      }

      propValues.add(createPropValue(VCENTER_ICON, vCenterIcon, resourceObject));
   }

   @SuppressWarnings("unchecked")
   private void computeBackingDatastores(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      List<ManagedObjectReference> dsRef = new ArrayList<ManagedObjectReference>();
      ArrayList<StorageBacking> storageBackings = (ArrayList<StorageBacking>) propertyValuesMap
            .get(STORAGE_BACKINGS_PROP);
      // Only DATASTORE backings produce a reference. Given one datastore backing and one other
      // backing, the result holds a single reference.
      for (StorageBacking s : storageBackings) {
         if (StorageBacking.Type.DATASTORE.equals(s.getType())) {
            // The global CIS datastore id is turned into a managed object reference of type
            // "Datastore".
            ManagedObjectReference ds = CisIdConverter.fromGlobalCisId(s.getDatastoreId(),
                  Datastore.class.getSimpleName());
            dsRef.add(ds);
         }
      }

      // Returned as an array, which is empty when the library has no datastore backings.
      propValues.add(createPropValue(BACKING_DATASTORES, dsRef.toArray(new ManagedObjectReference[dsRef.size()]), resourceObject));
   }

   /**
    * The provider argument is stored as the value's resourceObject, tying each value to the
    * library it was computed for.
    */
   private PropertyValue createPropValue(String name, Object value, Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   private TypeInfo[] getTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.properties = ALL_PROPERTIES;
      ti.type = "com.vmware.content.Library";

      DerivedPropertyInfo vCenterNameInfo = new DerivedPropertyInfo();
      vCenterNameInfo.propertyName = VCENTER_NAME;
      vCenterNameInfo.sourcePropertyNames = new String[]
            {VC_GUID_PROP};

      DerivedPropertyInfo vCenterIconInfo = new DerivedPropertyInfo();
      vCenterIconInfo.propertyName = VCENTER_ICON;
      vCenterIconInfo.sourcePropertyNames = new String[]
            {VC_GUID_PROP};

      DerivedPropertyInfo storageBackingsInfo = new DerivedPropertyInfo();
      storageBackingsInfo.propertyName = BACKING_DATASTORES;
      storageBackingsInfo.sourcePropertyNames = new String[]
            {STORAGE_BACKINGS_PROP};

      // Each derived property names the single source value it needs, so the data service fetches
      // the server guid and storage backings before calling getProperties.
      ti.derivedProperties = new DerivedPropertyInfo[]
            {vCenterNameInfo, vCenterIconInfo, storageBackingsInfo};

      return new TypeInfo[]
            {ti};
   }
}
