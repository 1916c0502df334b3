package com.vmware.vsphere.client.export.datagrid;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.impl.DataFormatUtil;
import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.Units;
import com.vmware.vise.reporting.DataSource;
import com.vmware.vise.reporting.ReportingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Mock implementation of Data Source interface, this implementation only for
 * reference datagrid data source would like to implemented in the same way.
 * 
 * To Use the data source, users simply call
 * <i>requestData(DataService, MetadataService, QuerySpec[])</i> method in
 * DataSource to set all the databases needed to implementated the methods in
 * JRDataSource interface. It will cache all the raw data from data service and
 * translate visible value if any to property via meta data service.
 * 
 */
public class DatagridDataSource extends DataSource {

   private static final long serialVersionUID = 1L;

   public static final int NO_VIRTUAL_PAGING = -1;

   public static final int OFFSET_START = 0;

   private ArrayList<Map<String, String>> _data;

   private int _index = -1;

   private HashMap<String, HashMap<String, PropertyDescriptor>> _metadata = 
      new HashMap<String, HashMap<String, PropertyDescriptor>>();
   
   private int _pageSize = NO_VIRTUAL_PAGING;

   private int _offset = OFFSET_START;

   private DataService _dataService;

   private MetadataService _metadataService;

   private QuerySpec[] _querySpecs;

   /**
    * Job is to cache the data in _data, the data would be read one row at a
    * time from a JRDataSource point of view.
    * 
    * @param dataService
    *           Data service will be used to fetch the data
    * @param metadataService
    *           MetadataService will be used to translate data if needed
    * @param querySpecs
    *           The type of resource objects to be queried
    * @param pageSize
    *           Number of rows fetched per request, or NO_VIRTUAL_PAGING
    * @param offset
    *           Offset of the first row to fetch
    */
   public void requestData(DataService dataService,
         MetadataService metadataService, QuerySpec[] querySpecs, int pageSize,
         int offset) {
      // Both null checks return before anything is stored, so earlier services, specs and paging
      // values stay in place while _data becomes null. getValue and nextRow need a call that got
      // past this check.
      if (dataService == null || querySpecs == null) {
         _data = null;
         return;
      }
      _dataService = dataService;
      _metadataService = metadataService;
      _querySpecs = querySpecs;
      _pageSize = pageSize;
      _offset = offset;

      doRequestData();
   }

   /**
    * Shell method
    */
   public void requestData(DataService dataService,
         MetadataService metadataService, QuerySpec[] querySpecs) {
      requestData(dataService, metadataService, querySpecs, NO_VIRTUAL_PAGING,
            OFFSET_START);
   }

   /**
    * Real method that would do the heavy lifting as well as data discovery
    */
   private void doRequestData() {
      // Exactly one QuerySpec is supported, because the paging result spec is attached only to
      // element 0.
      if (_querySpecs == null || _querySpecs.length != 1) {
         throw new RuntimeException("QuerySpec is invalid.");
      }

      _data = new ArrayList<Map<String, String>>();
      ResultItem[] results;
      // Resetting to -1 makes the next increment in nextRow land on row 0 of the freshly fetched
      // page.
      _index = -1;

      // Setup the result spec for querySpec, not required for top level
      // property query
      ResultSpec resultSpec = new ResultSpec();
      // NO_VIRTUAL_PAGING (-1) is sent to the service unchanged as the count.
      resultSpec.maxResultCount = _pageSize;
      resultSpec.offset = _offset;
      // Sorting ascending on the first requested property keeps the row order the same between
      // requests that differ only in offset.
      resultSpec.order = createOrderingCriteria();

      // This overwrites the caller's QuerySpec on every fetch, including each page fetched from
      // nextRow.
      _querySpecs[0].resultSpec = resultSpec;
      // Set the querySpec
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = _querySpecs;

      // Fetch data
      Response response = new Response();
      response.resultSet = null;

      response = _dataService.getData(requestSpec);
      // Only the first result set is read, matching the single QuerySpec.
      results = response.resultSet[0].items;

      // An empty page leaves _data empty, and nextRow then reports no more rows.
      if (results.length == 0) {
         return;
      }

      for (ResultItem result : results) {
         String resourceType = QueryUtil.getReferenceType(result.resourceObject);

         // Metadata is fetched once per resource type. A type with no descriptors is never cached,
         // so the service is asked again for each of its items.
         if (_metadata == null || !_metadata.containsKey(resourceType)) {
            // Cache metadata for metric properties
            PropertyDescriptor[] descriptors = _metadataService.
                  getPropertyMetadata(resourceType);
            createMetadataForType(resourceType, descriptors);
         }

         PropertyValue[] values = result.properties;
         Map<String, String> data = new HashMap<String, String>();
         for (PropertyValue value : values) {
            String propertyName = value.propertyName;
            String formattedValue;
            // Array values are joined into a comma-separated list, each
            // element formatted according to its metadata.
            if (value.value instanceof Object[]) {
               // Elements are formatted one by one and joined; for example, {"a", null, 3} becomes
               // "a, , 3", because null formats as "".
               Object[] objects = (Object[]) value.value;
               formattedValue = null;
               StringBuilder sb = new StringBuilder();
               String separator = ", ";
               for (int i = 0; i < objects.length; i++) {
                  sb.append(format(resourceType, propertyName, objects[i]));
                  if (i != objects.length - 1) {
                     sb.append(separator);
                  }
               }
               formattedValue = sb.toString();
            } else {
               formattedValue = format(resourceType, propertyName, value.value);
            }
            // If a property name appears twice, the later value replaces the earlier one.
            data.put(propertyName, formattedValue);
         }
         _data.add(data);
      }
   }

   /**
    * Names and aliases share one map, so a later descriptor with the same name or alias replaces
    * an earlier one.
    */
   private void createMetadataForType(String resourceType,
         PropertyDescriptor[] descriptors) {

      if (descriptors.length == 0) {
         return;
      }

      HashMap<String, PropertyDescriptor> metadataForType = new HashMap<String, PropertyDescriptor>();

      // Cache the descriptor under its name and each of its aliases
      for (PropertyDescriptor descriptor : descriptors) {
         metadataForType.put(descriptor.name, descriptor);
         for (String alias : descriptor.aliases) {
            metadataForType.put(alias, descriptor);
         }
      }

      _metadata.put(resourceType, metadataForType);
   }

   /**
    * The checks run in this order: null gives "", an unknown type or property gives toString(),
    * and a unit takes precedence over a static value space.
    */
   private String format(String resourceType, String propertyName, Object object) {
      if (object == null) {
         return "";
      }
      
      if (_metadata == null || !_metadata.containsKey(resourceType)) {
         return object.toString();
      }
      
      Map<String, PropertyDescriptor> metadataForQueryType = 
         _metadata.get(resourceType);
      
      if (!metadataForQueryType.containsKey(propertyName)) {
         return object.toString();
      }
      
      String displayName = null;
      PropertyDescriptor descriptor = metadataForQueryType.get(propertyName);
      Units unitSpecification = descriptor.unit;
      if (unitSpecification != null) {
         displayName = DataFormatUtil.formatValueWithUnit(object,
               unitSpecification, descriptor.displayForm);
      } else if (descriptor.staticValueSpace != null) {
         displayName = DataFormatUtil.formatValueWithStaticValueSpace(object,
               descriptor.staticValueSpace);
      } else {
         displayName = object.toString();
      }

      return displayName;
   }

   private OrderingCriteria createOrderingCriteria() {
      OrderingPropertySpec orderingPropertySpec = new OrderingPropertySpec();

      String propertyName[] = getFirstPropertyFromQuerySpec();

      if (propertyName == null) {
         return null;
      }
      orderingPropertySpec.propertyNames = propertyName;
      orderingPropertySpec.orderingType = SortType.ASCENDING;
      OrderingPropertySpec[] orderingPropertySpecs = { orderingPropertySpec };

      OrderingCriteria orderingCriteria = new OrderingCriteria();
      orderingCriteria.orderingProperties = orderingPropertySpecs;
      return orderingCriteria;
   }

   /**
    * Return ordering property name, if no valid property name is found, this
    * will return null
    */
   private String[] getFirstPropertyFromQuerySpec() {
      String properyName = null;

      // Any missing array, empty array or null along this path is caught here, which disables
      // ordering.
      try {
         properyName = _querySpecs[0].
               resourceSpec.propertySpecs[0].propertyNames[0];
      } catch (Exception e) {
         return null;
      }

      String[] array = new String[1];
      array[0] = properyName;

      return array;
   }

   /**
    * Valid only after nextRow has returned true. A field whose name is not a key in the current
    * row yields null.
    */
   public Object getValue(Field field) {
      return _data.get(_index).get(field.name);
   }

   /**
    * Example with page size 50: after row 49 the next call fetches offset 50 and continues at row
    * 0 of the new page. A short page ends at its last row. If a full page is followed by an empty
    * fetch, this returns false.
    */
   public boolean nextRow() throws ReportingException {
      // -1 here is NO_VIRTUAL_PAGING; in that case rows are only iterated from the cache and
      // nothing is fetched again.
      if (_pageSize == -1) {
         _index++;
         return _index < _data.size();
      }

      // queryDataService again
      if (_index >= _pageSize - 1) {
         _offset += _pageSize;
         doRequestData();
      }

      // increment index
      _index++;

      if (_data.size() == 0) {
         return false;
      }

      if (_data.size() < _pageSize) {
         return _index < _data.size();
      }
      return true;
   }
}
