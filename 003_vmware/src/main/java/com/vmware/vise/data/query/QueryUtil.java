/*
 * Gives static entry points that forward each call to one shared query helper, built on a
 * reference service over the extension registry. The helper exists only once the registry is set,
 * and until then every forwarding method fails with IllegalStateException. Query building,
 * constraint creation, property reads and waits all go through that one instance, so setting a new
 * registry replaces them all at once.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.util.QueryHelperService;
import com.vmware.vise.data.query.util.impl.QueryHelperServiceImpl;

import java.util.List;
import java.util.Set;

/**
 * Static access to the query helpers (see {@link QueryHelperService}). It works once the data
 * service's extension registry is set, which the data service does when it is created.
 */
public class QueryUtil {
   /**
    * Shared empty values for callers that need a non-null empty result; the arrays have no
    * elements.
    */
   public static final ResultSet[] EMPTYSET = new ResultSet[0];
   public static final ResultSet EMPTY_RESULT_SET = new ResultSet();
   public static final ResultItem[] EMPTY_RESULT_ITEM_ARRAY = new ResultItem[0];
   public static final PropertyValue[] EMPTY_PROPERTY_VALUE_ARRAY = new PropertyValue[0];
   public static final TypeInfo[] EMPTY_TYPE_INFO = new TypeInfo[0];

   /**
    * Volatile so that a helper set on one thread is seen by callers on any other.
    */
   private static volatile QueryHelperService _helper;

   /**
    * Protected so that the class is not instantiated outside subclasses and the package.
    */
   protected QueryUtil() {
   }

   /**
    * Sets the registry whose reference adapters resolve the types, uids and references of
    * objects.
    */
   public static void setDataServiceExtensionRegistry(
         DataServiceExtensionRegistryInternal registry) {
      // Each call builds a new helper and replaces the previous one; calls already holding the old
      // helper finish with it.
      _helper = new QueryHelperServiceImpl(new ObjectReferenceServiceImpl(registry));
   }

   private static QueryHelperService helper() {
      // Read once into a local so that the null check and the return see the same value, even if
      // the registry is reset meanwhile.
      QueryHelperService helper = _helper;
      if (helper == null) {
         throw new IllegalStateException("The data service extension registry is not set.");
      }
      return helper;
   }

   /** @return the type of the referenced object, or null */
   public static String getReferenceType(Object reference) {
      return helper().getResourceObjectType(reference);
   }

   public static String getReferenceUid(Object reference) {
      return helper().getUid(reference);
   }

   public static Object getReference(String uid) {
      return helper().getReference(uid);
   }

   /**
    * The result type is inferred from the caller's variable, so a value of another type fails only
    * where the caller uses it.
    */
   public static <T> T getProperty(DataService dataService, Object entity, String propertyName)
         throws Exception {
      return helper().getProperty(dataService, entity, propertyName);
   }

   public static PropertyValue[] getProperty(DataService dataService, Object[] entities,
         String propertyName) throws Exception {
      return helper().getProperty(dataService, entities, propertyName);
   }

   public static PropertyValue[] getProperties(DataService dataService, Object entity,
         String... propertyNames) throws Exception {
      return helper().getProperties(dataService, entity, propertyNames);
   }

   public static PropertyValue[] getProperties(DataService dataService, Object[] entities,
         String[] propertyNames) throws Exception {
      return helper().getProperties(dataService, entities, propertyNames);
   }

   public static PropertyValue[] getPropertyForRelatedObjects(DataService dataService,
         Object startObject, String relationship, String targetType, String propertyName)
         throws Exception {
      return helper().getPropertyForRelatedObjects(dataService, startObject, relationship,
            targetType, propertyName);
   }

   public static PropertyValue[] getPropertiesForRelatedObjects(DataService dataService,
         Object startObject, String relationship, String targetType, String[] propertyNames)
         throws Exception {
      return helper().getPropertiesForRelatedObjects(dataService, startObject, relationship,
            targetType, propertyNames);
   }

   /**
    * Runs one query and returns its single result set rather than a whole response.
    */
   public static ResultSet getData(DataService dataService, QuerySpec querySpec)
         throws Exception {
      return helper().getData(dataService, querySpec);
   }

   /**
    * As with getProperty, the result type comes from the caller's variable and is not checked
    * here.
    */
   public static <T> T findPropertyValueIn(String propertyName, List<ResultItem> resultItems) {
      return helper().findPropertyValueIn(propertyName, resultItems);
   }

   public static Object[] findMoRefsIn(ResultSet resultSet) {
      return helper().findMoRefsIn(resultSet);
   }

   public static Boolean waitUntilSearchable(DataService dataService, Object object,
         String[] requiredProperties) {
      return helper().waitUntilSearchable(dataService, object, requiredProperties);
   }

   public static Boolean waitUntilNotSearchable(DataService dataService, Object object) {
      return helper().waitUntilNotSearchable(dataService, object);
   }

   public static Boolean waitUntilPropertyChanged(DataService dataService, Object object,
         com.vmware.vise.data.query.util.PropertyChangeInfo propInfo) throws Exception {
      return helper().waitUntilPropertyChanged(dataService, object, propInfo);
   }

   /**
    * Only builds the query; pass it to getData to read the result.
    */
   public static QuerySpec buildQuerySpec(Object entity, String[] properties) {
      return helper().buildQuerySpec(entity, properties);
   }

   public static QuerySpec buildQuerySpec(Object[] entities, String[] properties) {
      return helper().buildQuerySpec(entities, properties);
   }

   /**
    * A query for the properties of several objects, with one property spec per target type
    * (one untyped spec for null).
    */
   public static QuerySpec buildQuerySpec(Object[] entities, String[] properties,
         Set<String> targetTypes) {
      // Combines all entities into one OR constraint first, so that one query reads the properties
      // of every entity; the target types then decide how many property specs that query gets.
      return helper().buildQuerySpec(
            helper().combineIntoSingleConstraint(entities, Conjoiner.OR), properties, targetTypes);
   }

   public static QuerySpec buildQuerySpec(Constraint constraint, String... properties) {
      return helper().buildQuerySpec(constraint, properties);
   }

   public static ResourceSpec createEmptyResourceSpec() {
      return helper().createEmptyResourceSpec();
   }

   public static RelationalConstraint createRelationalConstraint(String relationship,
         Constraint constraintOnRelatedObject, Boolean hasInverseRelation, String targetType) {
      return helper().createRelationalConstraint(relationship, constraintOnRelatedObject,
            hasInverseRelation, targetType);
   }

   public static Constraint createConstraintForRelationship(Object entity, String relationship,
         String targetType) {
      return helper().createConstraintForRelationship(entity, relationship, targetType);
   }

   public static PropertyConstraint createPropertyConstraint(String objectType,
         String propertyName, Comparator comparator, Object comparableValue) {
      return helper().createPropertyConstraint(objectType, propertyName, comparator,
            comparableValue);
   }

   public static ObjectIdentityConstraint createObjectIdentityConstraint(Object entity) {
      return helper().createObjectIdentityConstraint(entity);
   }

   public static CompositeConstraint createCompositeConstraint(Constraint[] nestedConstraints,
         Conjoiner conjoiner) {
      return helper().createCompositeConstraint(nestedConstraints, conjoiner);
   }

   public static Constraint combineIntoSingleConstraint(Constraint[] nestedConstraints,
         Conjoiner conjoiner) {
      return helper().combineIntoSingleConstraint(nestedConstraints, conjoiner);
   }

   /**
    * The property to watch while waiting for a change.
    */
   public interface PropertyChangeInfo extends com.vmware.vise.data.query.util.PropertyChangeInfo {
   }

   /**
    * Property values by object and property name.
    */
   public static class PropertyValueMap extends com.vmware.vise.data.query.util.PropertyValueMap {
      /**
       * Looks the object up by its uid, so the registry must be set; two references with the same
       * uid find the same entry.
       */
      public PropertyValue getProperty(Object entity, String propertyName) {
         return getProperty(getReferenceUid(entity), propertyName);
      }
   }
}
