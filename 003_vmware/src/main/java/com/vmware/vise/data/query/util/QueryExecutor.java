/*
 * Binds one DataService to a QueryHelperService so callers can run common queries without passing
 * the service each time. Each method forwards its arguments, with the bound service added first,
 * to the helper method of the same name. It returns the helper's result unchanged and lets the
 * helper's exceptions propagate. Both references are set once at construction and shared by all
 * later calls.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ValidationUtil;

/**
 * Runs the common queries of a {@link QueryHelperService} against one {@link DataService}.
 */
public class QueryExecutor {
   private final DataService _dataService;
   private final QueryHelperService _queryHelper;

   public QueryExecutor(DataService dataService, QueryHelperService queryHelper) {
      // Both arguments go through ValidationUtil.paramsNotNull before assignment, so a missing
      // service or helper shows up at construction and not at the first query.
      ValidationUtil.paramsNotNull(dataService, queryHelper);
      _dataService = dataService;
      _queryHelper = queryHelper;
   }

   public ResultSet getData(QuerySpec querySpec) throws Exception {
      return _queryHelper.getData(_dataService, querySpec);
   }

   /**
    * T is inferred from the caller's assignment; because of erasure, a value of another type fails
    * with a ClassCastException at the caller, not inside this method.
    */
   public <T> T getProperty(Object entity, String propertyName) throws Exception {
      return _queryHelper.getProperty(_dataService, entity, propertyName);
   }

   /**
    * For several objects the helper returns PropertyValue entries, not one typed value as the
    * single-object overload does.
    */
   public PropertyValue[] getProperty(Object[] entities, String propertyName) throws Exception {
      return _queryHelper.getProperty(_dataService, entities, propertyName);
   }

   public PropertyValue[] getProperties(Object entity, String[] propertyNames) throws Exception {
      return _queryHelper.getProperties(_dataService, entity, propertyNames);
   }

   public PropertyValue[] getProperties(Object[] entities, String[] propertyNames)
         throws Exception {
      return _queryHelper.getProperties(_dataService, entities, propertyNames);
   }

   public PropertyValue[] getPropertyForRelatedObjects(Object startObject, String relationship,
         String targetType, String propertyName) throws Exception {
      return _queryHelper.getPropertyForRelatedObjects(_dataService, startObject, relationship,
            targetType, propertyName);
   }

   public PropertyValue[] getPropertiesForRelatedObjects(Object startObject,
         String relationship, String targetType, String[] propertyNames) throws Exception {
      return _queryHelper.getPropertiesForRelatedObjects(_dataService, startObject,
            relationship, targetType, propertyNames);
   }

   /**
    * Uses the helper overload without required properties and, unlike the query methods, declares
    * no checked exception.
    */
   public Boolean waitUntilSearchable(Object object) {
      return _queryHelper.waitUntilSearchable(_dataService, object);
   }

   public Boolean waitUntilNotSearchable(Object object) {
      return _queryHelper.waitUntilNotSearchable(_dataService, object);
   }

   /**
    * propInfo names the property to watch and decides through isChanged when a new value counts as
    * changed; this is the only wait that declares Exception.
    */
   public Boolean waitUntilPropertyChanged(Object object, PropertyChangeInfo propInfo)
         throws Exception {
      return _queryHelper.waitUntilPropertyChanged(_dataService, object, propInfo);
   }
}
