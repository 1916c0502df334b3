/*
 * Extends the query-building and result-reading interfaces with operations that take the
 * DataService as an argument on each call, so one implementation can serve several services.
 * QueryExecutor binds a single service and forwards to these methods. Besides reading properties
 * of objects and of their related objects, it maps between objects and their uids, type and
 * server. It also offers waits for searchability and property changes that report through a
 * Boolean.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;

/**
 * Common queries over a {@link DataService}: reading properties of objects and of related
 * objects, waiting for objects and changes, and building queries and constraints.
 */
public interface QueryHelperService extends QuerySpecBuilder, ResultAnalyzer {
   String getResourceObjectType(Object resourceObject);

   String getServerGuid(Object resourceObject);

   /**
    * The parameter accepts either a resource object or a uid; the overload with encodeUid lets the
    * caller choose whether the uid is encoded.
    */
   String getUid(Object resourceObjectOrUid);

   Object getReference(String uidOrReference);

   String getUid(Object reference, boolean encodeUid);

   Object getReference(String uid, boolean decodeUid);

   /** @return the value of the property of the object */
   <T> T getProperty(DataService dataService, Object entity, String propertyName)
         throws Exception;

   /**
    * The array and related-object variants return PropertyValue entries instead of a single typed
    * value.
    */
   PropertyValue[] getProperty(DataService dataService, Object[] entities, String propertyName)
         throws Exception;

   PropertyValue[] getProperties(DataService dataService, Object entity, String[] propertyNames)
         throws Exception;

   PropertyValue[] getProperties(DataService dataService, Object[] entities,
         String[] propertyNames) throws Exception;

   PropertyValue[] getPropertyForRelatedObjects(DataService dataService, Object startObject,
         String relationship, String targetType, String propertyName) throws Exception;

   PropertyValue[] getPropertiesForRelatedObjects(DataService dataService, Object startObject,
         String relationship, String targetType, String[] propertyNames) throws Exception;

   /** @return the result of the query */
   ResultSet getData(DataService dataService, QuerySpec qs) throws Exception;

   /**
    * The overloads without requiredProperties take only the object.
    */
   Boolean waitUntilSearchable(DataService dataService, Object object,
         String[] requiredProperties);

   Boolean waitUntilSearchable(DataService dataService, Object object);

   Boolean waitUntilNotSearchable(DataService dataService, Object object,
         String[] requiredProperties);

   Boolean waitUntilNotSearchable(DataService dataService, Object object);

   /**
    * waitUntilObjectFound chooses between waiting for the object to appear and waiting for it to
    * disappear.
    */
   Boolean waitUntilStatusChange(DataService dataService, Object object,
         String[] requiredProperties, boolean waitUntilObjectFound);

   Boolean waitUntilPropertyChanged(DataService dataService, Object object,
         PropertyChangeInfo propInfo) throws Exception;
}
