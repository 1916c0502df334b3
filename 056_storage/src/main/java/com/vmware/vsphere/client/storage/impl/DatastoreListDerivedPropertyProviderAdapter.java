/*
 * Computes three display-ready datastore properties from raw datastore properties: a congestion
 * threshold mode label, a formatted provisioned space and an access label. At construction it
 * registers with the data service registry and declares, for the Datastore type, which source
 * properties each derived property needs. Requests then arrive with those source values already
 * grouped per object in their derived property data. getProperties gathers the requested names
 * and, for each object that has source values, builds one result item whose values come from the
 * process methods, each of which adds one PropertyValue. Localized text comes from I18nUtil.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StorageResourceManager;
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
import com.vmware.vsphere.client.storage.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public class DatastoreListDerivedPropertyProviderAdapter
      implements DerivedPropertyProviderAdapter {

   private static final String DATASTORE_CONGESTION_THRESHOLD_MODE = "congestionThresholdModeLabel";
   private static final String DATASTORE_PROVISIONED_SPACE_FORMATTED = "provisionedSpaceFormatted";
   private static final String ACCESS_FORMATTED = "accessFormatted";
   private static final String SUMMARY = "summary";
   /**
    * Source flag for storage I/O control support, read as a Boolean.
    */
   private static final String STORAGE_IORM_SUPPORTED = "capability.storageIORMSupported";
   private static final String IORM_CONFIG = "iormConfiguration";
   /**
    * Source value for the number of hosts attached to the datastore, read as an Integer.
    */
   private static final String ACCESSIBLE_HOSTS_COUNT = "host._length";

   public DatastoreListDerivedPropertyProviderAdapter(
         DataServiceExtensionRegistry registry) {
      // Registration happens in the constructor, so building an instance is enough to make its
      // properties available through the registry.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Returns properties the adapter provides in a form of type info.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = Datastore.class.getSimpleName();
      // properties lists the names this adapter answers for, and derivedProperties maps each of
      // them to the source properties it needs.
      ti.properties = new String[] { 
         DATASTORE_CONGESTION_THRESHOLD_MODE,
         DATASTORE_PROVISIONED_SPACE_FORMATTED,
         ACCESS_FORMATTED
      };

      // The process methods look up source values by these same names, e.g. accessFormatted reads
      // its count under "host._length".
      ti.derivedProperties =
            new DerivedPropertyInfo[] {
            newDerivedPropertyInfo(DATASTORE_CONGESTION_THRESHOLD_MODE,
                  new String[] { STORAGE_IORM_SUPPORTED, IORM_CONFIG }),
            newDerivedPropertyInfo(DATASTORE_PROVISIONED_SPACE_FORMATTED,
                  new String[] { SUMMARY }),
            newDerivedPropertyInfo(ACCESS_FORMATTED,
                  new String[] { ACCESSIBLE_HOSTS_COUNT })};

      return new TypeInfo[] { ti };
   }

   /**
    * Parses properties from datastore and formats them for use by datastore
    * list derived properties.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // convert the requested properties to the property names set.
      Set<String> reqPropSet = new HashSet<String>();
      // Names from all property specs are merged into one set, so duplicates collapse and each
      // requested derived property is computed once per object.
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();

      // iterate all the objects and process them
      for (Object obj : objects) {
         // Objects with no source values are left out of the result set rather than given an empty
         // item.
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues
               .get(obj);
         if (sourcePropertyValuesMap != null) {
            ResultItem resultItem = new ResultItem();
            resultItem.resourceObject = obj;
            resultItem.properties = computePropertyValues(reqPropSet,
                  sourcePropertyValuesMap, obj);

            resultItems.add(resultItem);
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);

      return resultSet;
   }

   /**
    * Computes the datastore derived properties.
    */
   private PropertyValue[] computePropertyValues(Set<String> reqProps,
         Map<String, Object> propertyValuesMap, Object resourceObject) {

      ArrayList<PropertyValue> result = new ArrayList<PropertyValue>();

      // A derived property is added only if requested; e.g. a request for just accessFormatted
      // yields a one-element array.
      if (reqProps.contains(DATASTORE_CONGESTION_THRESHOLD_MODE)) {
         processCongestionThresholdMode(propertyValuesMap, result,
               resourceObject);
      }

      if (reqProps.contains(DATASTORE_PROVISIONED_SPACE_FORMATTED)) {
         processProvisionedSpace(propertyValuesMap, result, resourceObject);
      }

      if (reqProps.contains(ACCESS_FORMATTED)) {
         processAccessFormatted(propertyValuesMap, result, resourceObject);
      }

      return result.toArray(new PropertyValue[result.size()]);
   }

   /**
    * Processes the congestion threshold mode property for a given datastore.
    */
   private void processCongestionThresholdMode(
         Map<String, Object> propertyValuesMap, ArrayList<PropertyValue> propValues, Object resourceObject) {

      Boolean siocSupported = (Boolean) propertyValuesMap
            .get(STORAGE_IORM_SUPPORTED);
      StorageResourceManager.IORMConfigInfo config =
            (StorageResourceManager.IORMConfigInfo) propertyValuesMap.get(IORM_CONFIG);

      // Shows "n/a" when SIOC is unsupported, or when the configuration is missing or disabled.
      if (siocSupported == false || config == null || config.enabled == false) {
         String na = I18nUtil.getLocalizedString("congestionThresholdMode.na");
         propValues.add(createPropValue(DATASTORE_CONGESTION_THRESHOLD_MODE, na, resourceObject));
         return;
      }

      // add threshold
      if (StorageResourceManager.CongestionThresholdMode.automatic.name()
            .equals(config.congestionThresholdMode)) {
         // Automatic mode inserts the percent of peak throughput into the message, e.g. 90 becomes
         // the parameter "90".
         String percentOfPeakThroughput = config.percentOfPeakThroughput.toString();
         String automatic = I18nUtil.getLocalizedString("congestionThresholdMode.automatic",
               new String[] { percentOfPeakThroughput });
         propValues
               .add(createPropValue(DATASTORE_CONGESTION_THRESHOLD_MODE,
                     automatic, resourceObject));
      } else {
         // Any mode string other than automatic, including null, gets the manual label without a
         // number.
         String manual = I18nUtil.getLocalizedString("congestionThresholdMode.manual");
         propValues.add(createPropValue(DATASTORE_CONGESTION_THRESHOLD_MODE, manual, resourceObject));
      }
   }

   /**
    * Processes the provisioned space property for a given datastore.
    */
   private void processProvisionedSpace(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      Datastore.Summary summary = (Datastore.Summary) propertyValuesMap.get(SUMMARY);
      // Provisioned space is used space plus uncommitted space: capacity 100 GB with 40 GB free
      // and 30 GB uncommitted gives 90 GB.
      long provisionedSpace = summary.capacity - summary.freeSpace;

      // Uncommitted space is added only when the datastore is accessible and reports it; otherwise
      // the example above gives 60 GB.
      if (summary.accessible && summary.uncommitted != null) {
         provisionedSpace = provisionedSpace + summary.uncommitted;
      }

      String provisionedSpaceFormatted = FormatUtil
            .getStorageFormatted(provisionedSpace, 1L, -1L);
      propValues.add(createPropValue(DATASTORE_PROVISIONED_SPACE_FORMATTED,
            provisionedSpaceFormatted, resourceObject));
   }

   /**
    * Processes the accessible hosts property for a given datastore.
    */
   private void processAccessFormatted(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {

      // The host count must be present, since a missing value can't be unboxed to an int.
      int accessableHostsCount = (Integer) propertyValuesMap
            .get(ACCESSIBLE_HOSTS_COUNT);

      // More than one host gives the multiple-access label; one host, and also zero, gives the
      // single-access label.
      String accessFormatted = accessableHostsCount > 1 ? I18nUtil
            .getLocalizedString("datastore.access.multiple") : I18nUtil
            .getLocalizedString("datastore.access.single");

      propValues.add(createPropValue(ACCESS_FORMATTED, accessFormatted, resourceObject));
   }

   /**
    * Helper for generating a {@link PropertyValue} instance.
    */
   private PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      // resourceObject ties each value to the datastore it was computed for, matching the item's
      // resource object.
      propValue.resourceObject = provider;

      return propValue;
   }

   /**
    * Creates a DerivedPropertyInfo for given name of source properties.
    */
   private static DerivedPropertyInfo newDerivedPropertyInfo(
         String propertyName, String[] sourcePropertyNames) {
      DerivedPropertyInfo derivedPropertyInfo = new DerivedPropertyInfo();
      derivedPropertyInfo.propertyName = propertyName;
      derivedPropertyInfo.sourcePropertyNames = sourcePropertyNames;
      return derivedPropertyInfo;
   }
}
