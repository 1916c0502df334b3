package com.vmware.vsphere.client.vm.util.dataservice;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides a uniform, easy-to-use way to split QuerySpec-s, execute
 * them and aggregate results. Implementation classes should provide logic which
 * determines the criteria for splitting
 */
abstract public class QuerySpecSplitProcessor<T> {

   /**
    * Each returned spec is sent in one request by getQueryResults.
    */
   abstract public QuerySpec[] buildSpecs() throws Exception;


   abstract public T processResults(ResultSet[] resultSet) throws Exception;


   public static ResultSet[] getQueryResults(DataService dataService, QuerySpec[] querySpecs) throws Exception {
      // Null or empty specs return an empty array without calling the data service.
      if (querySpecs == null || querySpecs.length == 0) {
         return new ResultSet[] {};
      }

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs;

      Response response = dataService.getData(requestSpec);

      ResultSet[] queryResults = response.resultSet;

      // A missing, short or partly null response fails the whole batch. Callers can therefore rely
      // on one non-null ResultSet for each spec.
      if (queryResults == null ||
          queryResults.length == 0 ||
          queryResults.length != querySpecs.length ||
          Arrays.asList(queryResults).contains(null)) {
         throw new Exception(
               Utils.getLocalizedString("error.emptyResult"));
      }

      return queryResults;
   }


   /**
    * Builds query spec with a uid against the given object and property set.
    */
   public static QuerySpec getQuerySpecForProperties(Object obj, String[] properties) throws Exception {
      QuerySpec querySpec = QueryUtil.buildQuerySpec(new Object[] { obj }, properties, null);
      // The name is the object's reference uid plus ".properties". For example, uid "X" gives
      // "X.properties".
      querySpec.name = QueryUtil.getReferenceUid(obj) + ".properties";
      return querySpec;
   }


   public static PropertyValue[] getPropertiesFromResultSet(ResultSet resultSet) throws Exception {
      List<PropertyValue> result = new ArrayList<>();
      if (resultSet != null) {
         ResultItem[] items = resultSet.items;
         // A result set whose first item is null yields no values.
         if (items != null && items.length > 0 && items[0] != null) {
            for (ResultItem item : items) {
               for (PropertyValue v : item.properties) {
                  // Each value gets its item's resource object, so the owner is still known after
                  // flattening. This changes the values held in the result set.
                  v.resourceObject = item.resourceObject;
                  result.add(v);
               }
            }
         }
      }

      if (result.isEmpty() && resultSet != null && resultSet.error != null) {
         // Only if no data could be fetched and the result set carries an error
         // is that error thrown; partial data is returned as is.
         throw resultSet.error;
      }

      return result.toArray(new PropertyValue[result.size()]);
   }
}
