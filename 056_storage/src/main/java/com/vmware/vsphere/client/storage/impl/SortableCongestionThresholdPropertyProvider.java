package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Special property provider that is needed because the Congestion Threshold should be represented differently in different cases:
 * <li>SIOC is not supported.</li>
 * <li>SIOC supported and "Don't enable Storage I/O control on this datastore" is selected</li>
 * <li>SIOC supported and "Enable Storage I/O control on this datastore" is selected but "Manual: Set threshold to (xx) ms" is selected too.</li>
 * <li>SIOC supported and "Enable Storage I/O control on this datastore" is selected and "Automatic: Adjust latency threshold based on
 * percentage of peak throughput (xx)" is selected</li>
 * <p>
 * Since the state of the congestion threshold of a datastore is represented through concrete indication text it's impossible to sort the
 * Congestion Threshold column.
 * <p>
 * The goal of this property provider is to provide the same value for the data provided to the congestion threshold column so that when the
 * column is sorted "Not Supported" and "Not Enabled" values would never be mixed.
 */
public final class SortableCongestionThresholdPropertyProvider implements PropertyProviderAdapter {

   /**
    * The name of the property provided by this provider.
    */
   public static final String SORTABLE_CONGESTION_THRESHOLD = "sortableCongestionThreshold";

   /**
    * Constant that is returned as congestion threshold in case SIOC is not supported.
    */
   final static int CONGESTION_THRESHOLD_NOT_AVAILABLE_VALUE = 1000;
   /**
    * Constant that is returned as congestion threshold in case SIOC is not enabled.
    */
   final static int CONGESTION_THRESHOLD_NOT_ENABLED_VALUE = 900;

   /**
    * The congestion threshold mode for not available state.
    */
   static final int CONGESTION_THRESHOLD_MODE_NOT_AVAILABLE_VALUE = 1000;

   /**
    * The congestion threshold mode for manual state.
    */
   static final int CONGESTION_THRESHOLD_MODE_MANUAL_VALUE = 900;

   /**
    * Property used to check if SIOC is supported. The corresponding value is a boolean.
    */
   static final String PROPERTY_SIOC_SUPPORTED = "capability.storageIORMSupported";

   /**
    * Property used to check what is the Congestion Threshold Mode.
    */
   static final String PROPERTY_CT_MODE = "iormConfiguration.congestionThresholdMode";

   /**
    * Property used to check what is the value of the Congestion Threshold. The corresponding value is an int
    */
   static final String PROPERTY_CT = "iormConfiguration.congestionThreshold";

   /**
    * Property used to check what is the value of the Percentage of Peak Throughput. The corresponding value is an int
    */
   static final String PROPERTY_PERCENT_OF_PEAK_THROUGHPUT = "iormConfiguration.percentOfPeakThroughput";

   /**
    * Property used to check if iorm is enabled. The corresponding value is a boolean.
    */
   static final String PROPERTY_IORM_ENABLED = "iormConfiguration.enabled";

   private static final Log _logger = LogFactory.getLog(SortableCongestionThresholdPropertyProvider.class);

   /**
    * Data service.
    */
   private final DataService _dataService;

   /**
    * Constructor
    *
    * @param registry
    *           The registry with which to register.
    * @param dataService
    *           the data service
    */
   public SortableCongestionThresholdPropertyProvider(final DataServiceExtensionRegistry registry, final DataService dataService) {
      _dataService = dataService;
      // _dataService is assigned before registering, because registration publishes this instance
      // and a request may reach getProperties as soon as it is registered.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ResultSet getProperties(final PropertyRequestSpec propertyRequest) {

      // Check arguments
      if (propertyRequest == null || propertyRequest.objects == null || propertyRequest.properties == null) {
         final String error = "objects or properties argument passed null.";
         _logger.error(error);
         // A null request, object list or property list is logged and answered with null instead
         // of an exception.
         return null;
      }

      // Get the set of properties provided by this adapter
      final Set<String> requestedProperties = new HashSet<String>();

      // Only the sortable property is recognised. Other names in the request are ignored, and the
      // Set collapses repeats into one entry.
      for (final PropertySpec propertySpec : propertyRequest.properties) {
         for (final String propertyName : propertySpec.propertyNames) {
            if (SortableCongestionThresholdPropertyProvider.SORTABLE_CONGESTION_THRESHOLD.equals(propertyName)) {
               requestedProperties.add(SortableCongestionThresholdPropertyProvider.SORTABLE_CONGESTION_THRESHOLD);
            }
         }
      }
      // return null if there is no property provided by this adapter
      if (requestedProperties.isEmpty()) {
         // Returning null means this provider adds nothing for the request.
         return null;
      }

      // Filter out the non-datastore objects from the request
      final List<ManagedObjectReference> datastores = new ArrayList<ManagedObjectReference>();
      for (final Object object : propertyRequest.objects) {

         if (!(object instanceof ManagedObjectReference)) {
            _logger.warn("Request for non-managed object received: " + object);
            // Skip object
            continue;
         }

         final ManagedObjectReference moRef = (ManagedObjectReference) object;

         // Skip non-Datastore object
         if (!Datastore.class.equals(ManagedObjectUtil.getType(moRef))) {
            _logger.warn("Request for an object != Datastore received: " + moRef);
            continue;
         }

         datastores.add(moRef);
      }
      // If there are no datastores left after filtering
      if (datastores.isEmpty()) {
         _logger.warn("No objects left after filtering.");
         // No data service query is issued when nothing is left to ask about.
         return null;
      }
      // Retrieve the ResultSet(s) from the main Data Service
      final ResultSet[] dataFromDataService = retrieveData(datastores);

      final ResultSet result = processData(dataFromDataService, requestedProperties);

      return result;
   }

   /**
    * Build the QuerySpec and run the query through the central Data Service.
    *
    * @param datastores
    *           input list of objects used to build the query
    * @return ResultSet[] after running the query
    */
   private ResultSet[] retrieveData(final List<ManagedObjectReference> datastores) {

      // Build the QuerySpec
      final QuerySpec[] allQuerySpecs = new QuerySpec[datastores.size()];
      // Each datastore gets its own QuerySpec, so each result set covers exactly one datastore.
      // All five properties are asked for in every query.
      for (int i = 0; i < datastores.size(); i++) {
         final ManagedObjectReference datastoreRef = datastores.get(i);

         final QuerySpec querySpec =
               QueryUtil
                     .buildQuerySpec(
                           datastoreRef,
                           new String[] { SortableCongestionThresholdPropertyProvider.PROPERTY_SIOC_SUPPORTED,
                                           SortableCongestionThresholdPropertyProvider.PROPERTY_CT_MODE,
                                           SortableCongestionThresholdPropertyProvider.PROPERTY_CT,
                                           SortableCongestionThresholdPropertyProvider.PROPERTY_PERCENT_OF_PEAK_THROUGHPUT,
                                           SortableCongestionThresholdPropertyProvider.PROPERTY_IORM_ENABLED });

         allQuerySpecs[i] = querySpec;
      }
      // Run the query with the central Data Service
      final RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = allQuerySpecs;

      return _dataService.getData(requestSpec).resultSet;
   }

   /**
    * Process the array of ResultSet received from the DataService and merge it into a single ResultSet, since a property provider can only
    * return a single ResultSet.
    *
    * @param resultsFromDataService
    *           input array of ResultSet
    * @param requestedProperties
    *           the set of the requested properties
    * @return merge all the ResultSet(s) into a single one
   */
   private ResultSet processData(final ResultSet[] resultsFromDataService, final Set<String> requestedProperties) {
      /**
       * The ResultSet that contains all the merged Result Sets
       */
      final ResultSet result = new ResultSet();

      // There is one output item per returned ResultSet, in array order. A datastore whose set
      // yields no properties still gets an item, with empty properties.
      final ResultItem[] resultItems = new ResultItem[resultsFromDataService.length];
      // loop over all the ResultSets (each one corresponds to a single datastore) to process them
      // and create one result item for every datastores containing the requested property
      for (int i = 0; i < resultsFromDataService.length; i++) {
         final ResultSet datastoreResultSet = resultsFromDataService[i];

         /**
          * The Object ref for the corresponding datastore
          */
         ManagedObjectReference datastoreRef = null;
         /**
          * Flag indicates if SIOC is supported.
          */
         boolean siocSupported = false;
         /**
          * Value that represents the Congestion Threshold
          */
         int congestionThreshold = -1;

         /**
          * Value that represents if iorm is enabled
          */
         boolean iormEnabled = false;

         // Every item in a datastore's set is scanned and the last one's resourceObject is kept.
         // If the set has no items, datastoreRef stays null and the defaults (not supported, not
         // enabled, -1) produce the not-available value 1000.
         for (final ResultItem resultItem : datastoreResultSet.items) {

            for (final PropertyValue propertyValue : resultItem.properties) {
               if (SortableCongestionThresholdPropertyProvider.PROPERTY_SIOC_SUPPORTED.equals(propertyValue.propertyName)) {
                  siocSupported = (Boolean) propertyValue.value;
               } else if (SortableCongestionThresholdPropertyProvider.PROPERTY_CT.equals(propertyValue.propertyName)) {
                  congestionThreshold = (Integer) propertyValue.value;
               } else if (SortableCongestionThresholdPropertyProvider.PROPERTY_IORM_ENABLED.equals(propertyValue.propertyName)) {
                  iormEnabled = (Boolean) propertyValue.value;
               }
            }
            datastoreRef = (ManagedObjectReference) resultItem.resourceObject;
         }

         final ResultItem datastoreResultItem = new ResultItem();
         datastoreResultItem.resourceObject = datastoreRef;

         final List<PropertyValue> values = new ArrayList<PropertyValue>();
         // Check if the requested property names are included in resultItem.properties
         // and add the new PropertyValue to the list.
         if (requestedProperties.contains(SortableCongestionThresholdPropertyProvider.SORTABLE_CONGESTION_THRESHOLD)) {
            // The special values 900 and 1000 keep every "Not Enabled" row together and every "Not
            // Supported" row together when sorted. In ascending order, Not Enabled comes before
            // Not Supported.
            final int sortableCongestionThreshold = getSortableCongestionThresholdForDatastore(siocSupported, iormEnabled, congestionThreshold);
            final PropertyValue propertyValue =
                  createPropertyValue(SortableCongestionThresholdPropertyProvider.SORTABLE_CONGESTION_THRESHOLD,
                        datastoreRef,
                        sortableCongestionThreshold);
            values.add(propertyValue);

         }
         // The properties array is empty when the sortable property was not requested, but the
         // item itself is still emitted.
         datastoreResultItem.properties = values.toArray(new PropertyValue[0]);

         resultItems[i] = datastoreResultItem;
      }

      result.items = resultItems;
      return result;
   }

   /**
    * Calculates the sortable value of the congestion threshold for a single datastore.
    *
    * @param siocSupported
    *           - Indicates if SIOC is supported by the datastore
    * @param iormEnabled
    *           - Indicates if IORM is enabled in the datastore.
    * @param actualCongestionThreshold
    *           - The actual value of the congestion threshold
    * @return {@link #CONGESTION_THRESHOLD_NOT_AVAILABLE_VALUE} if !siocSupported <br/>
    *         {@link #CONGESTION_THRESHOLD_NOT_ENABLED_VALUE} if !iormEnabled <br/>
    *         actualCongestionThreshold otherwise
    */
   private int getSortableCongestionThresholdForDatastore(final boolean siocSupported, final boolean iormEnabled,
         final int actualCongestionThreshold) {
      // If the datastore is supported and enabled but reported no threshold, the -1 default from
      // processData is returned unchanged.
      int value = actualCongestionThreshold;
      // Support is checked before enablement, so an unsupported datastore always gets 1000, even
      // when its enabled flag is true. For example, supported=false gives 1000. Supported with
      // enabled=false gives 900. Supported, enabled and a threshold of 30 gives 30.
      if (!siocSupported) {
         // The numbers indicate storage I/O not supported
         value = SortableCongestionThresholdPropertyProvider.CONGESTION_THRESHOLD_NOT_AVAILABLE_VALUE;
      } else if (!iormEnabled) {
         // Storage I/O is not enabled
         value = SortableCongestionThresholdPropertyProvider.CONGESTION_THRESHOLD_NOT_ENABLED_VALUE;

      }
      return value;
   }

   /**
    * Creates a {@link PropertyValue} instance. The method takes the following arguments: property name, resourceObject and property value.
    *
    * @param propertyName
    * @param datastoreRef
    * @param value
    * @return the newly created {@link PropertyValue} instance.
    */
   private PropertyValue createPropertyValue(final String propertyName,
         final ManagedObjectReference datastoreRef,
         final int value) {
      final PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = propertyName;
      propertyValue.resourceObject = datastoreRef;
      // The int is autoboxed to an Integer for the untyped value field.
      propertyValue.value = value;
      return propertyValue;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      final TypeInfo ti = new TypeInfo();
      // The simple class name "Datastore" is the type name under which this provider registers.
      // Only that one property is declared for it.
      ti.type = Datastore.class.getSimpleName();
      ti.properties = new String[] { SortableCongestionThresholdPropertyProvider.SORTABLE_CONGESTION_THRESHOLD };

      return new TypeInfo[] { ti };
   }
}
