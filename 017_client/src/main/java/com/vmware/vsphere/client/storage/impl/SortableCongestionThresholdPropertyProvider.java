/*
 * Serves two synthetic integer properties on Datastore objects that turn IORM congestion-threshold
 * settings into numbers that can be sorted in one order. The constructor registers the adapter for
 * the Datastore type. getProperties keeps only the two synthetic names and only datastore
 * references, then retrieveData sends one batched Data Service request with one query per
 * datastore for five IORM source properties. processData folds each returned result set into local
 * values and builds one result item per datastore that holds only the requested synthetic
 * properties. When SIOC is unsupported or IORM is disabled, fixed marker numbers take the place of
 * real values.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A custom property provider adapter that exposes two synthetic properties
 * for IORM congestion threshold. The first one is using the actual
 * congestion threshold value. The second one is using the percent of peak
 * value for the congestion threshold mode and a fixed marker value
 * for the manual mode.
 * The purpose of the second property is to provide two homogeneous numeric
 * properties that can be used for unified sorting order on the UI level.
 */
public final class SortableCongestionThresholdPropertyProvider
      implements PropertyProviderAdapter {

   /**
    * Public names that callers request; any other property name in a request is ignored.
    */
   public static final String SORTABLE_CONGESTION_THRESHOLD = "sortableCongestionThreshold";
   public static final String SORTABLE_CONGESTION_THRESHOLD_MODE =  "sortableCongestionThresholdMode";

   /**
    * Threshold markers: 1000 when SIOC is unsupported, 900 when it is supported but IORM is not
    * enabled.
    */
   static final int CONGESTION_THRESHOLD_NOT_AVAILABLE_VALUE = 1000;
   static final int CONGESTION_THRESHOLD_NOT_ENABLED_VALUE = 900;
   /**
    * Mode markers: 1000 when SIOC is unsupported or IORM is disabled, 900 for manual mode;
    * automatic mode uses the percent-of-peak value.
    */
   static final int CONGESTION_THRESHOLD_MODE_NOT_AVAILABLE_VALUE = 1000;
   static final int CONGESTION_THRESHOLD_MODE_MANUAL_VALUE = 900;

   /**
    * Source property paths read back from the Data Service; processData matches returned values
    * against these exact strings.
    */
   static final String PROPERTY_SIOC_SUPPORTED = "capability.storageIORMSupported";
   static final String PROPERTY_CT_MODE = "iormConfiguration.congestionThresholdMode";
   static final String PROPERTY_CT = "iormConfiguration.congestionThreshold";
   static final String PROPERTY_PERCENT_OF_PEAK_THROUGHPUT = "iormConfiguration.percentOfPeakThroughput";
   static final String PROPERTY_IORM_ENABLED = "iormConfiguration.enabled";
   

   private static final Log _logger = LogFactory.getLog(
         SortableCongestionThresholdPropertyProvider.class);

   /**
    * Every request queries this service again; no values are cached between calls.
    */
   private final DataService _dataService;

   public SortableCongestionThresholdPropertyProvider(DataServiceExtensionRegistry registry,
                                                      DataService dataService) {
      _dataService = dataService;
      // Registers for the Datastore type with exactly the two synthetic property names built
      // below.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Get information about Data Service types being provided by the registered
    * Data Service Adapter extensions.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      // The simple class name, "Datastore", is the type name the registration uses.
      ti.type = Datastore.class.getSimpleName();
      ti.properties = new String[] {
            SORTABLE_CONGESTION_THRESHOLD,
            SORTABLE_CONGESTION_THRESHOLD_MODE
      };
      TypeInfo[] tiArr = new TypeInfo[] {ti};
      return tiArr;
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request, object list or property list is logged as an error and answered with null.
      if (propertyRequest == null || propertyRequest.objects == null ||
            propertyRequest.properties == null) {
         String error = "objects or properties argument passed null.";
         _logger.error(error);
         return null;
      }

      // Get requested properties
      Set<String> requestedProperties = new HashSet<String>();
      // The set removes duplicates, so a name asked for by several PropertySpecs is computed once
      // per datastore.
      for (PropertySpec propertySpec : propertyRequest.properties) {
         for (String propertyName : propertySpec.propertyNames) {
            if (SORTABLE_CONGESTION_THRESHOLD.equals(propertyName)) {
               requestedProperties.add(SORTABLE_CONGESTION_THRESHOLD);
            } else if (SORTABLE_CONGESTION_THRESHOLD_MODE
                  .equals(propertyName)) {
               requestedProperties.add(SORTABLE_CONGESTION_THRESHOLD_MODE);
            }
         }
      }

      // Null is returned when none of the two synthetic properties was requested.
      if (requestedProperties.isEmpty()) {
         return null;
      }

      // Get the mo refs for the datastores, for which the properties
      // were requested
      List<ManagedObjectReference> datastores = new ArrayList<ManagedObjectReference>();
      for (Object object : propertyRequest.objects) {
         // Objects that are not managed object references are skipped with a warning instead of
         // failing the whole request.
         if (!(object instanceof ManagedObjectReference)) {
            _logger.warn("Request for non-managed object received: " + object);
            continue;
         }

         ManagedObjectReference moRef = (ManagedObjectReference) object;
         // Only references whose resolved type is Datastore are kept.
         if (!Datastore.class.equals(ManagedObjectUtil.getType(moRef))) {
            _logger.warn("Request for an object != Datastore received: " + moRef);
            continue;
         }

         datastores.add(moRef);
      }

      // If filtering removed every object, the request is answered with null.
      if (datastores.isEmpty()) {
         _logger.warn("No objects left after filtering.");
         return null;
      }

      // For each datastore fetch from the Data Service the original
      // IORM properties that are used for the computation of the
      // synthetic properties
      ResultSet[] dataFromDataService = retrieveData(datastores);

      // For each datastore compute a custom result item with computed
      // synthetic properties
      ResultSet result = processData(dataFromDataService,
            requestedProperties);

      return result;
   }

   /**
    * Retrieve original IORM configuration properties from the Data Service
    * for all datastores for which sortable property values are requested.
    */
   private ResultSet[] retrieveData(List<ManagedObjectReference> datastores) {
      // One QuerySpec per datastore in list order; all go out in a single request.
      QuerySpec[] allQuerySpecs = new QuerySpec[datastores.size()];
      for (int i = 0; i < datastores.size(); i++) {
         ManagedObjectReference datastoreRef = datastores.get(i);
         String[] properties = new String[] {
               PROPERTY_SIOC_SUPPORTED,
               PROPERTY_CT_MODE,
               PROPERTY_CT,
               PROPERTY_PERCENT_OF_PEAK_THROUGHPUT,
               PROPERTY_IORM_ENABLED
         };

         QuerySpec querySpec = QueryUtil.buildQuerySpec(datastoreRef,
               properties);
         allQuerySpecs[i] = querySpec;
      }
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = allQuerySpecs;
      // The returned result sets are read by processData in order, one per query.
      return _dataService.getData(requestSpec).resultSet;
   }

   /**
    * For each datastore compute a custom result item with computed synthetic
    * properties
    */
   private ResultSet processData(ResultSet[] resultsFromDataService,
                                 Set<String> requestedProperties) {
      ResultSet result = new ResultSet();
      // One result item per returned result set, in the same order.
      ResultItem[] resultItems = new ResultItem[resultsFromDataService.length];
      for (int i = 0; i < resultsFromDataService.length; i++) {
         ResultSet datastoreResultSet = resultsFromDataService[i];
         ManagedObjectReference datastoreRef = null;
         // Defaults used when a source property is missing: SIOC unsupported, automatic mode, -1
         // for both numbers and IORM disabled.
         boolean siocSupported = false;
         String congestionThresholdMode =
               StorageResourceManager.CongestionThresholdMode.automatic.name();
         int congestionThreshold = -1;
         int percentOfPeakThroughput = -1;
         boolean iormEnabled = false;
         // Values from all items of a datastore's result set are merged, with later items
         // overwriting earlier ones; the reference comes from the last item and stays null if
         // there are none.
         for (ResultItem resultItem : datastoreResultSet.items) {
            for (PropertyValue propertyValue : resultItem.properties) {
               if (PROPERTY_SIOC_SUPPORTED.equals(propertyValue.propertyName)) {
                  // The casts expect Boolean and Integer values for these properties.
                  siocSupported = (Boolean) propertyValue.value;
               } else if (PROPERTY_CT_MODE.equals(propertyValue.propertyName)) {
                  congestionThresholdMode = (String) propertyValue.value;
               } else if (PROPERTY_CT.equals(propertyValue.propertyName)) {
                  congestionThreshold = (Integer) propertyValue.value;
               } else if (PROPERTY_PERCENT_OF_PEAK_THROUGHPUT.equals(propertyValue.propertyName)) {
                  percentOfPeakThroughput = (Integer) propertyValue.value;
               } else if (PROPERTY_IORM_ENABLED.equals(propertyValue.propertyName)) {
                  iormEnabled = (Boolean) propertyValue.value;
               }
            }
            // Retrieve the datastore MoRef
            datastoreRef = (ManagedObjectReference)resultItem.resourceObject;
         }
         // Create result item for the datastore
         ResultItem datastoreResultItem = new ResultItem();
         datastoreResultItem.resourceObject = datastoreRef;
         List<PropertyValue> values = new ArrayList<PropertyValue>();
         // Compute and add to the result item the generated property values
         // depending on what properties were requested
         if (requestedProperties.contains(SORTABLE_CONGESTION_THRESHOLD)) {
            int sortableCongestionThreshold = getSortableCongestionThresholdForDatastore(
                  siocSupported, iormEnabled, congestionThreshold);
            PropertyValue propertyValue = createPropertyValue(SORTABLE_CONGESTION_THRESHOLD,
                  datastoreRef, sortableCongestionThreshold);
            values.add(propertyValue);
         }
         if (requestedProperties.contains(SORTABLE_CONGESTION_THRESHOLD_MODE)) {
            int sortableCongestionThresholdMode = getSortableCongestionThresholdModeForDatastore(
                  siocSupported, iormEnabled, congestionThresholdMode,
                  percentOfPeakThroughput);
            PropertyValue propertyValue = createPropertyValue(
                  SORTABLE_CONGESTION_THRESHOLD_MODE, datastoreRef,
                  sortableCongestionThresholdMode);
            values.add(propertyValue);
         }
         datastoreResultItem.properties = values.toArray(
               new PropertyValue[0]);
         resultItems[i] = datastoreResultItem;
      }
      result.items = resultItems;
      return result;
   }

   private int getSortableCongestionThresholdModeForDatastore(boolean siocSupported,
                                                              boolean iormEnabled,
                                                              String congestionThresholdMode,
                                                              int percentOfPeakThroughput) {
      // Example: supported and enabled in automatic mode with 90 percent of peak gives 90; manual
      // mode gives 900; unsupported or disabled gives 1000 whatever the mode.
      int value = percentOfPeakThroughput;
      if (siocSupported && iormEnabled) {
         if (StorageResourceManager.CongestionThresholdMode.manual.name()
               .equals(congestionThresholdMode)) {
            value = CONGESTION_THRESHOLD_MODE_MANUAL_VALUE;
         }
      } else {
         value = CONGESTION_THRESHOLD_MODE_NOT_AVAILABLE_VALUE;
      }
      return value;
   }

   private int getSortableCongestionThresholdForDatastore(boolean siocSupported,
                                                          boolean iormEnabled,
                                                          int actualCongestionThreshold) {
      // Unsupported is checked first, so it wins over disabled. Example: supported and enabled
      // with threshold 30 gives 30; disabled gives 900; unsupported gives 1000.
      int value = actualCongestionThreshold;
      if (!siocSupported) {
         value = CONGESTION_THRESHOLD_NOT_AVAILABLE_VALUE;
      } else if (!iormEnabled) {
         value = CONGESTION_THRESHOLD_NOT_ENABLED_VALUE;
      }
      return value;
   }


   private PropertyValue createPropertyValue(String propertyName,
                                             ManagedObjectReference datastoreRef,
                                             int value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = propertyName;
      propertyValue.resourceObject = datastoreRef;
      // The value is boxed as an Integer, and each value is tagged with its datastore reference as
      // well as the item.
      propertyValue.value = Integer.valueOf(value);
      return propertyValue;
   }

}
