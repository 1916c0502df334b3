package com.vmware.vise.data.query.util.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.PropertyChangeInfo;
import com.vmware.vise.data.query.util.QueryHelperService;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The QueryHelperServiceImpl class provides a set of utility functions
 * to perform some common query operations.
 *
 * A QueryHelperService requires a DataService instance to perform queries.
 * Each query function can throw error if the runtime detects an incorrect
 * query input or if a correctly formed query yields no result. See each
 * query function for detailed description of error scenarios.
 *
 * @see com.vmware.vise.data.query.DataService
 */
public final class QueryHelperServiceImpl
      implements QueryHelperService {

   private static final Logger _logger =
      LoggerFactory.getLogger(QueryHelperServiceImpl.class);

   public static final Constraint[] EMPTY_CONSTRAINTS = new Constraint[0];
   public static final ResultSet[] EMPTYSET = new ResultSet[0];

   /**
    * ObjectReferenceService instance used to resolve types, uids and
    * references of resource objects.
    * @see
    * com.vmware.vise.data.query.ObjectReferenceService
    */
   private final ObjectReferenceService _objectReferenceService;

   /**
    * Instantiates a query helper service that uses ObjectReferenceService
    * to resolve types, uids and references of resource objects.
    *
    * @param objectReferenceService service used to resolve references for an object
    */
   public QueryHelperServiceImpl(
      ObjectReferenceService objectReferenceService){
      // Every type, uid and reference lookup below goes through this service.
      ValidationUtil.paramsNotNull(objectReferenceService);

      _objectReferenceService = objectReferenceService;
   }

   /**
    * Returns the object type of a given resource object. This function
    * uses the ObjectReferenceService instance passed into this class
    * constructor to retrieve object type for a resource object.
    *
    * @return object type of the given resource object.
    *
    * @see
    * com.vmware.vise.data.query.ObjectReferenceService#getResourceObjectType(java.lang.Object)
    */
   @Override
   public String getResourceObjectType(Object resourceObject){
      ValidationUtil.paramsNotNull(resourceObject);

      return _objectReferenceService.getResourceObjectType(resourceObject);
   }

   /**
    * Returns the server guid for a resource object. This function uses
    * the ObjectReferenceService instance to compute server guid from
    * the given resource object.
    *
    * @return same as returned from the injected ObjectReferenceService instance
    *
    * @see
    * com.vmware.vise.data.query.ObjectReferenceService#getServerGuid(java.lang.Object)
    */
   @Override
   public String getServerGuid(Object resourceObject){
      ValidationUtil.paramsNotNull(resourceObject);

      return _objectReferenceService.getServerGuid(resourceObject);
   }

   /**
    * Returns the unique string identifier for a resource object. This
    * function uses the ObjectReferenceService instance to compute a
    * unique string identifier for the given resource object.
    *
    * @return same as returned from the injected ObjectReferenceService instance
    *
    * @see
    * com.vmware.vise.data.query.ObjectReferenceService#getUid(java.lang.Object)
    */
   @Override
   public String getUid(Object resourceObjectOrUid){
      ValidationUtil.paramsNotNull(resourceObjectOrUid);

      return _objectReferenceService.getUid(resourceObjectOrUid);
   }

   /**
    * Generates a resource object instance (which may also be null) for a
    * given string identifier. This function uses the
    * ObjectReferenceService instance injected into this class to
    * compute a resource object for a string identifier.
    *
    * @return same as returned from the injected ObjectReferenceService instance
    *
    * @see
    * com.vmware.vise.data.query.ObjectReferenceService#getReference(java.lang.String)
    */
   @Override
   public Object getReference(String uidOrReference){
      ValidationUtil.paramsNotNull(uidOrReference);

      return _objectReferenceService.getReference(uidOrReference);
   }

   /**
    * Returns the unique string identifier for a resource object.
    * This function uses the underlying ObjectReferenceService instance
    * to compute a unique string identifier for the given resource
    * object, optionally encoded.
    *
    * @param reference The Object for which the unique identifier is needed
    *
    * @param encodeUid whether the uid should be encoded or not
    *
    * @return the uid for a resource object
    *
    * @see
    * com.vmware.vise.data.query.ObjectReferenceService#getUid(java.lang.Object)
    */
   @Override
   public String getUid(Object reference, boolean encodeUid){
      ValidationUtil.paramsNotNull(reference);

      return _objectReferenceService.getUid(reference, encodeUid);
   }

   /**
    * Generates a resource object instance (which may also be null)
    * for a given string identifier. This function uses the
    * ObjectReferenceService instance injected into this class to compute
    * a resource object for a string identifier. If the given string
    * identifier was encoded, then "decodeUid" flag would be set to true.
    * If the string was not encoded use false.
    *
    * @param uid The uid is the unique identifier generated for the resource object
    *
    * @param decodeUid whether the uid should be decoded or not
    *
    * @return the actual resource object or an ObjectReference
    *
    * @see
    * com.vmware.vise.data.query.ObjectReferenceService#getReference(java.lang.String)
    */
   @Override
   public Object getReference(String uid, boolean decodeUid){
      ValidationUtil.paramsNotNull(uid);

      return _objectReferenceService.getReference(uid, decodeUid);
   }

   /**
    * Returns the property value for a resource object. The type
    * inference of the actual property is done using its runtime type.
    *
    * This function invokes QueryHelperService#getProperties calls
    * to query the property.
    *
    * @param entity complete object reference of the resource
    * object
    * @param propertyName property name whose value needs to be returned
    *
    * @see
    * #getProperties
    *
    * @return type-safe property value for a resource object
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> T getProperty(
      DataService dataService,
      Object entity,
      String propertyName) throws Exception {
      // Unlike a missing property, a null entity or an empty name is an input error and throws.
      if (entity == null || StringUtil.isNullOrEmpty(propertyName)) {
         throw new Exception(
            Utils.getLocalizedString("error.invalidQueryInput"));
      }
      PropertyValue[] vals =
         getProperties(dataService, entity, new String[]{propertyName});
      for (PropertyValue pv : vals) {
         if (pv != null && pv.propertyName != null
            && pv.propertyName.equals(propertyName)) {
            // The first value whose name matches wins. The cast is unchecked, so a type mismatch
            // surfaces as ClassCastException at the caller's assignment, not here.
            return (T) pv.value;
         }
      }
      // A property that is absent from the result yields null rather than an error.
      return null;
   }

   /**
    * Returns the property value for resource objects. The type
    * inference of the actual property is done using its runtime type.
    *
    * This function invokes QueryHelperService#getProperties calls
    * to query the property.
    *
    * @param entities array of resource objects for which the property values
    * need to be retrieved
    * @param propertyName property name whose value needs to be returned
    *
    * @see
    * #getProperties
    *
    * @return provides property values for resource objects
    */
   @Override
   public PropertyValue[] getProperty(
      DataService dataService,
      Object[] entities,
      String propertyName) throws Exception {
      // No validation here; getProperties rejects an empty entity array.
      return getProperties(
                dataService, entities, new String[] { propertyName });
   }

   /**
    * Returns the property values for a resource object.
    *
    * This function invokes QueryHelperService#getProperties calls
    * to query the property.
    *
    * @param entity complete object reference of the resource
    * object
    * @param propertyNames array of property names whose value needs to be
    * returned
    *
    * @see
    * #getProperties
    *
    * @return all requested property values for the resource object
    */
   @Override
   public PropertyValue[] getProperties(
      DataService dataService,
      Object entity,
      String[] propertyNames) throws Exception{
      return getProperties(
               dataService, new Object[] { entity }, propertyNames);
   }

   /**
    * Returns the property values for resource objects.
    *
    * This function builds a query for the given objects and invokes
    * #getData to run it.
    *
    * @param entities array of complete object references of resource
    * objects
    * @param propertyNames array of property names whose value needs to be
    * returned
    *
    * @see
    * #getData
    *
    * @return all requested property values for the resource objects
    */
   @Override
   public PropertyValue[] getProperties(
      DataService dataService,
      Object[] entities,
      String[] propertyNames) throws Exception {

      if (ArrayUtil.isNullOrEmpty(entities)
         || ArrayUtil.isNullOrEmpty(propertyNames)) {

         throw new Exception(
            Utils.getLocalizedString("error.invalidQueryInput"));
      }
      // The query name is derived from the first entity only. For example, two entities whose
      // first uid is "u1" give the name "u1.properties".
      Object entity = entities[0];

      QuerySpec qs = buildQuerySpec(entities, propertyNames);
      qs.name = getUid(entity) + ".properties";

      ResultSet rs = getData(dataService, qs);
      ArrayList<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
      if (rs != null){
         ResultItem[] rsItems = rs.items;
         //Constructing a list of PropertyValue(s)
         if (rsItems != null && rsItems.length > 0 && rsItems[0] != null){
            for (ResultItem entry : rsItems) {
               for (PropertyValue value : entry.properties) {
                  // Each value is stamped with the resource object of its item, so callers can
                  // tell which entity a value belongs to when several are queried. This mutates
                  // the PropertyValue objects from the result set.
                  value.resourceObject = entry.resourceObject;
                  propertyValues.add(value);
               }
            }
         }
      }

      // getData never returns null (it throws instead), so rs is set here. The result set's error
      // is thrown only when no values were collected, so partial results win over an error.
      if (propertyValues.isEmpty() && rs.error != null) {
         throw rs.error;
      }

      PropertyValue[] pvArr =
         ArrayUtil.toArray(propertyValues, PropertyValue.class);

      return pvArr;
   }

   /**
    * Returns the property value of other objects that are related to
    * a resource object through a given generic relationship.
    *
    * This function invokes QueryHelperService#getPropertiesForRelatedObjects
    * calls to query the property.
    *
    * @param startObject complete object reference of the resource
    * object whose properties need to be queried
    * @param relationship relationship to be used to derive related
    * resource objects from startObject
    * @param targetType property values of only target objects whose type
    * matches targetType would be queried
    * @param propertyName property name whose value needs to be returned
    * for the related resource object
    *
    * @see
    * #getProperty
    * #getProperties
    * #getPropertiesForRelatedObjects
    *
    * @return property value of the related object that matches the given relation
    */
   @Override
   public PropertyValue[] getPropertyForRelatedObjects(
      DataService dataService,
      Object startObject,
      String relationship,
      String targetType,
      String propertyName) throws Exception {
      return getPropertiesForRelatedObjects(dataService, startObject,
         relationship, targetType, new String[]{propertyName});
   }

   /**
    * Returns the property values of other objects that are related to a
    * resource object through a given generic relationship.
    *
    * If no relationship is given, this function invokes
    * QueryHelperService#getProperties for the start object.
    *
    * @param startObject complete object reference of the resource
    * object whose properties need to be queried
    * @param relationship relationship to be used to derive related
    * resource objects from startObject
    * @param targetType property values of only target objects whose type
    * matches targetType would be queried
    * @param propertyNames array of property names whose value needs to be
    * returned for the related resource object
    *
    * @see
    * #getProperties
    *
    * @return property values of the related objects that match the given relation
    */
   @Override
   public PropertyValue[] getPropertiesForRelatedObjects(
      DataService dataService,
      Object startObject,
      String relationship,
      String targetType,
      String[] propertyNames) throws Exception {
      if (startObject == null || ArrayUtil.isNullOrEmpty(propertyNames)) {
         throw new Exception(
            Utils.getLocalizedString("error.invalidQueryInput"));
      }

      // when no relationship is provided, get property value for startObject
      if (StringUtil.isNullOrEmpty(relationship)) {
         return getProperties(dataService, startObject, propertyNames);
      }

      ObjectIdentityConstraint objectConstraint = createObjectIdentityConstraint(startObject);
      // The relation is always marked as having an inverse, which makes getConstraintTargetTypes
      // report no type for this constraint.
      RelationalConstraint relationalConstraint = createRelationalConstraint(relationship, objectConstraint, true, targetType);
      QuerySpec qs = buildQuerySpec(relationalConstraint, propertyNames);
      // For example, uid "u1" and relationship "rel" give the name "u1.rel.properties".
      qs.name = getUid(startObject) + "." + relationship + ".properties";

      ResultSet rs = getData(dataService, qs);

      // Null items, null property arrays and null values are skipped. Unlike getProperties,
      // resourceObject is not stamped on the values.
      ArrayList<PropertyValue> results = new ArrayList<>();
      if (rs != null) {
         if (rs.items != null) {
            for (ResultItem item: rs.items) {
               if (item != null && item.properties != null) {
                  for (PropertyValue propVal: item.properties) {
                     if (propVal != null) {
                        results.add(propVal);
                     }
                  }
               }
            }
         }
      }
      // As in getProperties, an error is raised only when no values were gathered at all.
      if (results.isEmpty() && rs.error != null) {
         throw rs.error;
      }
      return ArrayUtil.toArray(results, PropertyValue.class);
   }

   /**
    * Performs query on the data service for a request spec.
    *
    * This function invokes DataService#getData calls
    * to send query to the server.
    *
    * @param qs QuerySpec of the data
    *
    * @see
    * com.vmware.vise.data.query.DataService
    *
    * @return first result set of the response
    */
   @Override
   public ResultSet getData(
      DataService dataService,
      QuerySpec qs) throws Exception{
      // Exactly one query spec is sent, and only the first result set is used.
      RequestSpec rs = new RequestSpec();
      rs.querySpec = new QuerySpec[] { qs };
      Response response = new Response();
      response = dataService.getData(rs);
      ResultSet[] result = response.resultSet;

      // A response with no result set, or a null first one, is an error rather than an empty
      // result.
      if (ArrayUtil.isNullOrEmpty(result) || result[0] == null) {
         throw new Exception(
               Utils.getLocalizedString("error.emptyResult"));
      }
      return result[0];
   }

   /**
    * Finds the property value for a given property name within a collection
    * of resource objects.
    *
    * @param propertyName property name to search for
    * @param resultItems collection of result entries
    *
    * @see
    * com.vmware.vise.data.query.ResultItem
    *
    * @return property value if found, null otherwise
    */
   @Override
   public <T> T findPropertyValueIn(
      String propertyName,
      List<ResultItem> resultItems) {
      // Result items without properties are skipped. The first match in list order wins.
      if (ArrayUtil.isNullOrEmpty(resultItems)) {
         return null;
      }

      for (ResultItem resultItem : resultItems) {
         PropertyValue[] propValues = resultItem.properties;
         if (ArrayUtil.isNullOrEmpty(propValues)) {
            continue;
         }

         for (PropertyValue propValue : propValues) {
            if (propValue.propertyName.equals(propertyName)) {
               return (T) propValue.value;
            }
         }
      }
      return null;
   }

   /**
    * Utility function that checks if all the properties are set properly.
    * The notion of properly set is defined by the given property names and
    * the properties array is checked for equality based on "propertyName(s)".
    *
    * @param properties resource properties array
    * @param propertyNames array of property names to check if they are set
    * properly
    *
    * @see
    * com.vmware.vise.data.query.PropertyValue
    *
    * @return whether properties array is well-defined with its property values set
    */
   @Override
   public boolean checkProperties(
      PropertyValue[] properties,
      String[] propertyNames) {
      // Fewer values than requested names fails at once. A null value fails the check even if its
      // property was not requested, while null entries in propertyNames are ignored.
      if (properties == null
         || propertyNames == null
         || properties.length < propertyNames.length) {
         return false;
      }
      Set<String> propertyNameSet = new HashSet<>();
      for (PropertyValue pv : properties) {
         if (pv == null || pv.value == null) {
            return false;
         }
         propertyNameSet.add(pv.propertyName);
      }
      for (String propName : propertyNames) {
         if (propName != null && !propertyNameSet.contains(propName)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns the resource objects of the items in the given result set.
    *
    * @param resultSet result returned by the query
    *
    * @see
    * com.vmware.vise.data.query.ResultSet
    *
    * @return array of resource object instances in the result, or null
    * if the result has no items
    */
   @Override
   public Object[] findMoRefsIn(ResultSet resultSet) {
      // Stays null, not an empty array, when there are no items.
      Object[] refs = null;

      if (resultSet != null) {
         ResultItem[] resultItems = resultSet.items;
         if (resultItems != null && resultItems.length > 0) {
            // The array's component type is the runtime class of the first item's resource object,
            // so the first resource object must be non-null and every later one must be an
            // instance of that class. For example, three items whose first object is of class X
            // give an X[] of length 3, which callers may cast to X[].
            refs = (Object[]) Array.newInstance(
               resultItems[0].resourceObject.getClass(),
               resultItems.length);
            for (int i = 0; i < resultItems.length; i++) {
               refs[i] = resultItems[i].resourceObject;
            }
         }
      }

      return refs;
   }

   /**
    * Returns localized string in the current locale based on the key.
    * This function can be used by extension layers to get localized error message.
    *
    * @param msgKey message id corresponding to the error
    *
    * @return localized string message
    */
   @Override
   public String getLocalizedString(String msgKey){
      return Utils.getLocalizedString(msgKey);
   }


   /**
    * Wait until a Object is searchable in the data layer by the search
    * service(using an Object's requiredProperties to perform the search)
    *
    * @param object      Object which will be searched
    * @return Boolean true if the object became searchable before the
    *                       attempts ran out, false otherwise
    */
   @Override
   public Boolean waitUntilSearchable(DataService dataService, Object object, String[] requiredProperties){
      return waitUntilStatusChange(dataService, object, requiredProperties, true);
   }

   /**
    * Wait until a Object is searchable in the data layer by the search
    * service(using "name" property to perform the search)
    *
    * @param object      Object which will be searched
    * @return Boolean true if the object became searchable before the
    *                       attempts ran out, false otherwise
    */
   @Override
   public Boolean waitUntilSearchable(DataService dataService, Object object){
      // The searchable waits default to checking only the "name" property.
      String [] properties = {"name"};
      return  waitUntilSearchable(dataService, object, properties);
   }

   /**
    * Wait until an object is not searchable in the data layer by the search
    * service(using an Object's requiredProperties to perform the search)
    *
    * @param object      Object which will be searched
    * @return Boolean true if the object stopped being searchable before the
    *                       attempts ran out, false otherwise
    */
   @Override
   public Boolean waitUntilNotSearchable(DataService dataService, Object object, String[] requiredProperties){
      return waitUntilStatusChange(dataService, object, requiredProperties, false);
   }

   /**
    * Wait until an object is not searchable in the data layer by the search
    * service(using "name" property to perform the search)
    *
    * @param object      Object which will be searched
    * @return Boolean true if the object stopped being searchable before the
    *                       attempts ran out, false otherwise
    */
   @Override
   public Boolean waitUntilNotSearchable(DataService dataService, Object object){
      // Same default as waitUntilSearchable: only "name" is checked.
      String [] properties = {"name"};
      return  waitUntilNotSearchable(dataService, object, properties);
   }

   /**
    * Polls the object's required properties until they are all set
    * (waitUntilObjectFound) or not all set (!waitUntilObjectFound).
    *
    * @return true if the expected state was reached, false otherwise
    */
   @Override
   public Boolean waitUntilStatusChange(DataService dataService, Object object,
                                        String[] requiredProperties, boolean waitUntilObjectFound){
      // An attempt that reaches the expected state stops at once, without sleeping.
      final int numberOfAttempts = 30; //30 attempts * 1000ms = 30 seconds max
      PropertyValue [] properties = null;
      boolean syncSuccesfully = false;

      for (int count = 0; count < numberOfAttempts; count++) {
         try{
            properties = getProperties(dataService, object, requiredProperties);
            boolean hasProperties = checkProperties(properties, requiredProperties);

            if(waitUntilObjectFound && hasProperties){
               syncSuccesfully = true;
               break;
            }

            // For the "not searchable" wait, a query that throws counts as a failed attempt, not
            // as the object being gone. Only a successful query whose values fail checkProperties
            // ends the wait.
            if(!waitUntilObjectFound && !hasProperties){
               syncSuccesfully = true;
               break;
            }

         }catch(Exception e){
            _logger.error(e.getLocalizedMessage());
         }
         // expected state not reached yet, retry after a second
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
         }
      }
      return syncSuccesfully;
   }

   /**
    * Wait until the property of an object has changed.
    * In case of 30 seconds has passed and the object has not changed then false will be returned.
    * @param object where property is searched on
    * @param propInfo object consisting of the property to check and the change check
    *
    * @return true when changed otherwise false
    * @throws Exception
    */
   @Override
   public Boolean waitUntilPropertyChanged(DataService dataService, Object object,
                                           PropertyChangeInfo propInfo) throws Exception {

      final String property = propInfo.getPropertyName();
      final int numberOfAttempts = 30;
      boolean objectChanged = false;

      _logger.debug("Start waiting for change in property '" + property + "' on object " + getUid(object));
      // Unlike waitUntilStatusChange, exceptions from getProperty propagate out of this loop. The
      // sleep also follows the last unchanged attempt, so a full run takes at least 30 seconds
      // plus query time. getUid is called for every debug message on every attempt.
      for (int count = 0; count < numberOfAttempts; count++) {
         final Object propValue = getProperty(dataService, object, property);

         objectChanged = propInfo.isChanged(propValue);

         if(objectChanged){
            _logger.debug("Property '" + property + "' on object " + getUid(object) + " has changed!");
            break;
         }

         //object not yet changed
         _logger.debug("No change detected for property '" + property + "' on object " + getUid(object));
         try {
            Thread.sleep(1000);
         } catch (Exception e) {
            _logger.error(e.getLocalizedMessage());
            Thread.currentThread().interrupt();
            break;
         }
      }
      return objectChanged;
   }

   /**
    * Builds a query for one object. The object serves as a target for an
    * ObjectIdentityConstraint.
    * The query will use the specified property names as array of strings in
    * a propertySpec.
    *
    * @param entity target object for the ObjectIdentityConstraint
    * @param properties property names for the propertySpec
    *
    * @return built query
    */
   @Override
   public QuerySpec buildQuerySpec(Object entity, String[] properties) {
      ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
      oc.target = entity;

      String targetType = getResourceObjectType(entity);
      Set<String> targetTypes = new HashSet<>();
      targetTypes.add(targetType);

      QuerySpec query = buildQuerySpec(oc, properties, targetTypes);
      return query;
   }

   /**
    * Builds a query for multiple objects. The objects serve as targets
    * for an ObjectIdentityConstraint, nested in a CompositeConstraint.
    * The query will use the specified property names as array of strings in
    * a propertySpec.
    *
    * @param entities targets for the ObjectIdentityConstraint
    * @param properties property names for the propertySpec
    *
    * @return built query
    */
   @Override
   public QuerySpec buildQuerySpec(Object[] entities, String[] properties) {
      // A single entity avoids the composite wrapper. An empty array is not special-cased and
      // produces a composite with no nested constraints.
      if(entities.length == 1) {
         return buildQuerySpec(entities[0], properties);
      }
      CompositeConstraint cc = new CompositeConstraint();
      // OR makes the query match any of the listed objects.
      cc.conjoiner = Conjoiner.OR;

      Constraint [] nestedConstraints = new Constraint[entities.length];

      // Types are deduplicated, so one PropertySpec is built per distinct type, each with the same
      // property names. For example, two objects of type A and one of type B give two specs.
      // HashSet order is unspecified, so the spec order can vary between calls.
      Set<String> targetTypes = new HashSet<>();
      String targetType = null;
      for (int index = 0; index < entities.length; index++) {
         ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
         oc.target = entities[index];
         nestedConstraints[index] = oc;
         targetType = getResourceObjectType(oc.target);
         targetTypes.add(targetType);
      }

      cc.nestedConstraints = nestedConstraints;

      QuerySpec query = buildQuerySpec(cc, properties, targetTypes);
      return query;
   }

   /**
    * Builds a query.
    * The query will use the specified property names as array of strings in
    * a propertySpec.
    *
    * @param constraint constraint part of query
    * @param properties property names for the propertySpec
    *
    * @return built query
    */
   @Override
   public QuerySpec buildQuerySpec(Constraint constraint, String[] properties) {

      QuerySpec query = buildQuerySpec(constraint, properties, null);
      return query;
   }

   /**
    * Builds a query.
    * The query will use the specified property names as array of strings in
    * a propertySpec. The targetType(s) (if specified) will be used to set the
    * same property on one or more propertySpec.
    *
    * @param constraint constraint part of query
    * @param properties property names for the propertySpec
    * @param targetTypes object type for the propertySpec
    *
    * @return built query
    */
   @Override
   public QuerySpec buildQuerySpec(
      Constraint constraint, String[] properties,
      Set<String> targetTypes) {

      QuerySpec query = new QuerySpec();

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;

      List<PropertySpec> pSpecs = new ArrayList<>();

      // Null targetTypes give a single untyped spec, while an empty set gives no property specs at
      // all.
      if(targetTypes != null){
         for (String targetType : targetTypes) {
            PropertySpec propSpec = createPropertySpec(properties, targetType);
            pSpecs.add(propSpec);
         }
      }else{
         PropertySpec propSpec = createPropertySpec(properties, null);
         pSpecs.add(propSpec);
      }

      resourceSpec.propertySpecs = pSpecs.toArray(new PropertySpec[0]);

      query.resourceSpec = resourceSpec;
      return query;
   }

   /**
    * Creates a property spec.
    *
    * @param properties property names for the propertySpec
    * @param targetType object type for the propertySpec
    *
    * @return created propertySpec
    */
   @Override
   public PropertySpec createPropertySpec(String[] properties, String targetType) {
      PropertySpec propSpec = new PropertySpec();
      propSpec.type = targetType;
      // The caller's array is stored by reference, so later changes to it show in the spec.
      propSpec.propertyNames = properties;
      return propSpec;
   }

   /**
    * Creates a resource spec with an empty list of property names and
    * no resource object type.
    *
    * @return empty resource spec
    */
   @Override
   public ResourceSpec createEmptyResourceSpec() {

      PropertySpec propSpec = new PropertySpec();
      // An empty array rather than null, so the spec requests no properties instead of leaving the
      // names unset.
      propSpec.propertyNames = new String[0];

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.propertySpecs = new PropertySpec[]{ propSpec };

      return resourceSpec;
   }

   /**
    * Compares two QuerySpecs and returns if they are the same or
    * equivalent.
    *
    * @param a first QuerySpec
    * @param b second QuerySpec
    *
    * @return if the two QuerySpecs are same or not
    */
   @Override
   public boolean areEquivalent(QuerySpec a, QuerySpec b) {
      if (a == b) {
         return true;
      }
      if (a == null || b == null) {
         return false;
      }

      // The query name is not compared, so specs differing only in name count as equivalent.
      return ObjectUtil.objectsEqual(a.resourceSpec, b.resourceSpec)
             && ObjectUtil.objectsEqual(a.resultSpec, b.resultSpec)
             && ObjectUtil.objectsEqual(a.options, b.options);
   }


   @Override
   public Map<String, Set<String>> getQueryProperties(QuerySpec query,
                                                      boolean mayHaveHeterogenousConstraints) {
      if (query == null || query.resourceSpec == null ||
          ArrayUtil.isNullOrEmpty(query.resourceSpec.propertySpecs)) {
         return new HashMap<>();
      }
      Map<String, Set<String>> queryProperties = new HashMap<>();

      final Set<String> constraintTypes = getConstraintTargetTypes(
         query.resourceSpec.constraint, mayHaveHeterogenousConstraints);
      final PropertySpec[] propertySpecs = query.resourceSpec.propertySpecs;

      // An empty type set becomes the "*" key, so untyped property specs are still recorded. The
      // set is created fresh by getConstraintTargetTypes, so adding to it changes no constraint.
      // For example, an OR over objects of types A and B with the flag set, plus an untyped spec
      // ["name"], gives {A: [name], B: [name]}. Without the flag the same query gives {*: [name]}
      // when the composite has no targetType of its own.
      if (constraintTypes != null && constraintTypes.isEmpty()) {
         // Adds the wildcard in place; later loops iterate this same set.
         constraintTypes.add("*");
      }

      for (PropertySpec propertySpec : propertySpecs) {
         // Specs that follow a relation, or that name no properties, contribute nothing. A typed
         // spec is recorded only under its own type, never under the constraint types.
         if (checkPropertySpec(propertySpec)) {
            if (StringUtil.isNullOrEmpty(propertySpec.type)) {
               for (String constraintType : constraintTypes) {
                  addQueryProperties(queryProperties, constraintType,
                                     propertySpec.propertyNames);
               }
            } else {
               addQueryProperties(queryProperties, propertySpec.type,
                                  propertySpec.propertyNames);
            }
         }
      }
      return queryProperties;
   }

   private void addQueryProperties(Map<String, Set<String>> queryProperties,
                                   String type,
                                   String[] properties) {
      Set<String> typeProperties = queryProperties.get(type);
      if (typeProperties == null) {
         typeProperties = new HashSet<>();
         queryProperties.put(type, typeProperties);
      }
      for (String propertyName : properties) {
         // Each name is passed through Utils.stripIfEndsWith with the ".@formatted" suffix before
         // it is added. Because the entries form a set, names that reduce to the same string
         // collapse into one entry.
         typeProperties.add(Utils.stripIfEndsWith(propertyName,
                                                  ".@formatted"));
      }
   }

   private boolean checkPropertySpec( PropertySpec propertySpec){
      return propertySpec != null
             && StringUtil.isNullOrEmpty(propertySpec.relation)
             && !ArrayUtil.isNullOrEmpty(propertySpec.propertyNames);
   }

   /**
    * Creates a relational constraint.
    *
    * @param relationName relation of the constraint
    * @param constraintOnRelatedObject constraint it is restricted to
    * @param hasInverseRelation flag for if relation has a reverse
    * relation existing
    * @param targetType object type for relational constraint
    *
    * @return created relationalConstraint
    */
   @Override
   public RelationalConstraint createRelationalConstraint(
      String relationName,
      Constraint constraintOnRelatedObject,
      Boolean hasInverseRelation,
      String targetType) {
      RelationalConstraint rc = new RelationalConstraint();
      rc.relation = relationName;
      rc.hasInverseRelation = hasInverseRelation;
      rc.constraintOnRelatedObject = constraintOnRelatedObject;
      rc.targetType = targetType;

      return rc;
   }

   /**
    * Creates a relation constraint from an object restricted to a relation.
    *
    * @param entity target of the ObjectIdentityConstraint it is restricted to
    * @param relationName relation of the relation constraint
    * @param targetType object type for relational constraint
    *
    * @return created relationalConstraint
    */
   @Override
   public Constraint createConstraintForRelationship(
      Object entity, String relationName, String targetType) {
      ObjectIdentityConstraint objectConstraint = createObjectIdentityConstraint(entity);
      RelationalConstraint relationalConstraint = createRelationalConstraint(
         relationName, objectConstraint, true, targetType);
      return relationalConstraint;
   }

   /**
    * Constructs a property constraint from the provided arguments.
    * @see PropertyConstraint#propertyName
    * @see PropertyConstraint#comparator
    * @see PropertyConstraint#comparableValue
    *
    * @param objectType the object type which this constraint targets, ex. VirtualMachine
    * @param propertyName the property name which this constraint targets, ex. summary.storage.committed
    * @param comparator constraint type comparator, ex. EQUALS
    * @param comparableValue comparable value object, ex. java.lang.Long
    *
    * @return created PropertyConstraint
    */
   @Override
   public PropertyConstraint createPropertyConstraint(String objectType,
                                                      String propertyName,
                                                      Comparator comparator,
                                                      Object comparableValue){
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = objectType;
      constraint.propertyName = propertyName;
      constraint.comparator = comparator;
      constraint.comparableValue = comparableValue;
      return constraint;
   }

   /**
    * Combines constraints into a single root constraint.
    * If only one constraint is provided, it is returned directly.
    *
    * @param nestedConstraints constraints to combine
    * @param conjoiner conjoiner operation to be performed between each successive nested constraint
    *
    * @return null if no constraints are given, the single constraint, or a
    * created CompositeConstraint
    */
   @Override
   public Constraint combineIntoSingleConstraint(Constraint[] nestedConstraints,
                                                 Conjoiner conjoiner) {
      if ( ArrayUtil.isNullOrEmpty( nestedConstraints)){
         return null;
      }
      // A single constraint is returned as is, even if it is null, and the conjoiner is ignored.
      if ( nestedConstraints.length == 1){
         return nestedConstraints[0];
      }
      return createCompositeConstraint( nestedConstraints, conjoiner);
   }

   /**
    * Combines entities into a single-rooted constraint, specifying the
    * targetType of each entity's ObjectIdentityConstraint.
    * If only one entity is provided, its ObjectIdentityConstraint is returned.
    *
    * @param entities array of entities whose references are used to create ObjectIdentityConstraint
    * @param conjoiner conjoiner operation to be performed between each successive nested constraint
    *
    * @return combined constraint, or null if no entities are given
    */
   @Override
   public Constraint combineIntoSingleConstraint( Object[] entities,
                                                  Conjoiner conjoiner) {
      if ( ArrayUtil.isNullOrEmpty( entities)){
         return null;
      }
      Constraint [] nestedConstraints =
         new Constraint[entities.length];

      for (int index = 0; index < entities.length; index++) {
         ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
         oc.target = entities[index];
         oc.targetType =
            getResourceObjectType( entities[index]);
         nestedConstraints[index] = oc;
      }

      // A single entity is returned as its bare identity constraint and the conjoiner is unused.
      // These constraints carry targetType, unlike those built by buildQuerySpec.
      if ( entities.length == 1){
         return nestedConstraints[0];
      }
      return createCompositeConstraint( nestedConstraints, conjoiner);
   }

   /**
    * Creates a new CompositeConstraint.
    *
    * @param nestedConstraints constraints that the root composite-rooted constraint will wrap
    * @param conjoiner conjoiner operation to be performed between each successive nested constraint
    *
    * @return created compositeConstraint
    */
   @Override
   public CompositeConstraint createCompositeConstraint(
      Constraint[] nestedConstraints,
      Conjoiner conjoiner){
      CompositeConstraint compositeConstraint = new CompositeConstraint();
      // The array is stored by reference, not copied.
      compositeConstraint.nestedConstraints = nestedConstraints;
      compositeConstraint.conjoiner = conjoiner;
      return compositeConstraint;
   }

   /**
    * Creates an ObjectIdentityConstraint using entity.
    *
    * @param entity target object for the ObjectIdentityConstraint
    *
    * @return created objectIdentityConstraint
    */
   @Override
   public ObjectIdentityConstraint createObjectIdentityConstraint(Object entity){
      ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
      oc.target = entity;
      oc.targetType =
         getResourceObjectType(entity);
      return oc;
   }

   /**
    * Checks the validity of a query constraint.
    * Individual field checks are performed recursively based on the
    * type of the specified constraint.
    * Useful for debugging cases where search operation does not return
    * expected objects due to one or more incorrect values in query spec.
    *
    * @param constraint constraint to be verified
    * @return boolean indicating whether the specified query is well-formed
    */
   @Override
   public boolean validateQueryConstraint( Constraint constraint ){
      if (constraint == null){
         _logger.warn("Invalid constraint: constraint is null");
         return false;
      }

      if (constraint instanceof ObjectIdentityConstraint){
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
         boolean isValid = (oic.target != null);
         if (!isValid){
            _logger.warn("Invalid constraint: constraint target is null");
         }
         return isValid;
      }else if (constraint instanceof RelationalConstraint){
         RelationalConstraint rc = (RelationalConstraint) constraint;
         if (StringUtil.isNullOrEmpty(rc.relation)){
            _logger.warn("Invalid constraint: relational constraint's relation is null");
            return false;
         }
         // A relational constraint with no related-object constraint fails through the null check
         // of the recursive call.
         return validateQueryConstraint( rc.constraintOnRelatedObject );
      }else if (constraint instanceof CompositeConstraint){
         CompositeConstraint cc = (CompositeConstraint) constraint;
         if (cc.nestedConstraints == null){
            _logger.warn("Invalid composite constraint: nested constraints are null");
            return false;
         }
         if (cc.nestedConstraints.length == 0){
            _logger.warn("Invalid composite constraint: nested constraints are empty");
            return false;
         }
         if (cc.conjoiner == null){
            _logger.warn("Invalid composite constraint: conjoiner is null");
            return false;
         }
         // Recursion stops at the first invalid nested constraint, so only that failure is logged.
         for (Constraint c : cc.nestedConstraints){
            if (!validateQueryConstraint( c )){
               return false;
            }
         }
      }else if (constraint instanceof PropertyConstraint){
         PropertyConstraint pc = (PropertyConstraint) constraint;
         boolean isValid =  (pc.comparator != null);
         if (!isValid){
            _logger.warn("Invalid constraint: property constraint comparator is null");
         }
         return isValid;
      }
      // A composite that passes all nested checks ends here, as does any constraint type not
      // listed above.
      return true;
   }


   /**
    * Extracts the object types of a constraint.
    * For ObjectIdentityConstraint the object type will be determined from
    * the resource object of the constraint.
    * For CompositeConstraint, the types of the nested constraints are
    * collected; all of them are returned if mayHaveHeterogenousConstraints
    * is set, otherwise a type is returned only if all nested constraints
    * share the same one, falling back to the constraint's own targetType.
    * For RelationalConstraint with hasInverseRelation set to true, an
    * empty set is returned; otherwise the constraint's targetType is used.
    * Other constraints use their targetType.
    *
    * @return empty set if no object type can be determined, otherwise the
    *                set of object types
    */
   @Override
   public Set<String> getConstraintTargetTypes(
      Constraint constraint,
      boolean mayHaveHeterogenousConstraints) {
      if (constraint == null) {
         return new HashSet<>();
      }
      if ( constraint instanceof RelationalConstraint){
         RelationalConstraint rc = (RelationalConstraint) constraint;
         // An inverse relation yields an empty set, meaning the type cannot be known from this
         // constraint. A relational constraint without one falls through and uses its own
         // targetType.
         if (rc.hasInverseRelation) {
            return new HashSet<>();
         }
      }
      String targetType = constraint.targetType;
      if ( constraint instanceof ObjectIdentityConstraint){
         // For identity constraints the targetType field is ignored and the type is resolved from
         // the target object itself.
         targetType =
            _objectReferenceService.
               getResourceObjectType( ((ObjectIdentityConstraint)constraint).target );
      } else if (constraint instanceof CompositeConstraint){
         Constraint []  nestedConstraints =
            ((CompositeConstraint)constraint).nestedConstraints;
         // Null nested constraints are treated as none, which leaves only the composite's own
         // targetType.
         nestedConstraints = ( nestedConstraints==null)? new Constraint[0]:nestedConstraints;
         Set<String> nestedTypes = new HashSet<>();
         for (Constraint nestedConstraint: nestedConstraints){
            Set<String> nestedConstraintTypes =
               getConstraintTargetTypes(nestedConstraint, mayHaveHeterogenousConstraints);
            if (!nestedConstraintTypes.isEmpty()) {
               nestedTypes.addAll(nestedConstraintTypes);
            }
         }
         // With mayHaveHeterogenousConstraints every distinct nested type is returned. Otherwise a
         // type is kept only when all nested constraints agree; mixed nested types fall back to
         // the composite's own targetType. For example, nested types {A} give {A}, while {A, B}
         // without the flag give the composite's targetType, or an empty set if that is null or
         // empty.
         if (!nestedTypes.isEmpty()) {
            if (mayHaveHeterogenousConstraints) {
               return nestedTypes;
            } else if (nestedTypes.size() == 1) {
               targetType = nestedTypes.iterator().next();
            }
         }
      }

      return StringUtil.isNullOrEmpty(targetType) ?
             new HashSet<>() :
             new HashSet<>(Arrays.asList(targetType));
   }

   /**
    * Extracts the single object type of a constraint, as determined by
    * #getConstraintTargetTypes without heterogenous constraints.
    *
    * @param constraint original constraint of the query
    *
    * @return the object type, or null if no single object type can be
    *           determined
    */
   @Override
   public String getConstraintTargetType(Constraint constraint) {
      final Set<String> constraintTargetTypes = getConstraintTargetTypes(
         constraint, false); //may not have heterogenous constraint

      // With the heterogenous flag off the set holds at most one type, so null means no type could
      // be determined.
      if (constraintTargetTypes != null && constraintTargetTypes.size() == 1) {
         return constraintTargetTypes.iterator().next();
      }
      return null;
   }

}
