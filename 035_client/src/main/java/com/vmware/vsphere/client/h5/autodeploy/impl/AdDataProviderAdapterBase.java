package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.RemoteException;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.h5.autodeploy.fault.ConnectionFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for data provider adapters. Allows for easy definition of derived
 * and related properties.
 */
public abstract class AdDataProviderAdapterBase extends DataProviderAdapterBase {
   private static final Log _logger = LogFactory.getLog(AdDataProviderAdapterBase.class);

   private final QueryExecutor _queryExecutor;
   /**
    * Null means related property requests run one after another on the calling thread.
    */
   protected ThreadPoolExecutor _threadPoolExecutor = null;

   /**
    * List of supported non-derived property names. The implementation should
    * initialize this during the call to {@link #init()}.
    */
   private Set<String> _baseProperties;

   /**
    * Registered derived properties. The implementation should initialize this
    * during the call to {@link #init()}.
    */
   private Map<String, DerivedProperty> _derivedProperties;

   /**
    * Registered related properties. The implementation should initialize this
    * during the call to {@link #init()}.
    */
   private Map<String, RelatedProperty> _relatedProperties;

   /**
    * Initializes a new instance.
    *
    * @param queryExecutor
    *    The query executor. Must not be null.
    */
   protected AdDataProviderAdapterBase(QueryExecutor queryExecutor) {
      // This constructor leaves the thread pool null, so related properties are retrieved
      // sequentially.
      _queryExecutor = queryExecutor;
   }

   /**
    * Initializes a new instance of AdDataProviderAdapterBase.
    *
    * The data adapter can send multiple parallel requests to retrieve related
    * properties. If the thread pool executor is provided here, parallel
    * requests will be made. If not, requests will be made sequentially.
    * 
    * @param queryExecutor
    *    The query executor. Must not be null.
    * @param threadPoolExecutor
    *    The threadPoolExecutor to use for the parallel related property
    *    requests. If null, the parallelization will not be performed.
    */
   protected AdDataProviderAdapterBase(
         QueryExecutor queryExecutor, ThreadPoolExecutor threadPoolExecutor) {
      _queryExecutor = queryExecutor;
      _threadPoolExecutor = threadPoolExecutor;
   }

   /**
    * Build the list of supported base properties. This method will be called
    * only once, during property provider initialization.
    *
    * It is overriden and executed by subclasses (the is called from init()).
    * 
    * @return
    *    Set with the names of the supported non-derived properties.
    */
   protected abstract Set<String> initBaseProperties();

   /**
    * Build the list of supported derived properties. This method will be called
    * only once, during property provider initialization.
    *
    * It is overriden and executed by subclasses (the is called from init()).
    * 
    * @return
    *    Map with all currently supported dervied properties. It's a map between
    *    the derived property name and its implementation.
    */
   protected abstract Map<String, DerivedProperty> initDerivedProperties();

   /**
    * Build the list of supported related properties. This method will be called
    * only once, during property provider initialization.
    *
    * It is overriden and executed by subclasses (the is called from init()).
    * 
    * @return
    *    Map of name to property descriptions.
    */
   protected abstract Map<String, RelatedProperty> initRelatedProperties();

   /**
    * Initializes the data provider. Must be called before the provider can be
    * used.
    */
   public final void init() {
      // Must run before any query, because until then the three collections are null and every
      // query fails.
      _baseProperties = initBaseProperties();
      _derivedProperties = initDerivedProperties();
      _relatedProperties = initRelatedProperties();
   }

   /**
    * Execute a query with a relational constraint. Taken care of by the
    * overriden {@link #filterObjects(RelationalConstraint)}.
    *
    * @param c
    *    Relational constraints used for the query.
    * @param q
    *    Query specification.
    */
   @Override
   protected ResultSet processQuery(RelationalConstraint c, QuerySpec q) {
      try {
         // Filter objects through the filterObject method
         Map<String, Object> requestContext = new ConcurrentHashMap<>();
         // A fresh context is created per query and shared by all filterObjects calls and
         // retrieveBaseProperties. Being a ConcurrentHashMap, it rejects null keys and values.
         Object[] targetObjects = filterObjects(c, requestContext);

         return doProcessQuery(targetObjects, q, requestContext);
      } catch (Exception e) {
         // Every exception becomes an error result set rather than propagating, including the
         // mixed-server IllegalStateException from retrieveProperties.
         MethodFault error = transformException(e);
         return createErrorResultSet(q.name, error);
      }
   }

   /**
    * Execute a query with a object identity constraint. Returns an "object
    * not found" error if no object matches.
    *
    * Delegates filtering objects to the overriden
    * {@link #filterObjects(ObjectIdentityConstraint)}. If the filter method
    * returns an empty set, an "object not found" exception is returned.
    *
    * @param c
    *    Object identity constraints used for the query.
    * @param q
    *    Query specification.
    */
   @Override
   protected ResultSet processQuery(ObjectIdentityConstraint c, QuerySpec q) {
      try {
         // Filter objects through the filterObject method
         Map<String, Object> requestContext = new ConcurrentHashMap<>();
         Object[] targetObjects = filterObjects(c, requestContext);

         // Returns an error if the response is empty
         if (ArrayUtils.isEmpty(targetObjects)) {
            return createObjectNotFoundResultSet(q.name);
         }

         return doProcessQuery(targetObjects, q, requestContext);
      } catch (Exception e) {
         MethodFault error = transformException(e);
         return createErrorResultSet(q.name, error);
      }
   }

   /**
    * Execute a query with a composite constraint. Taken care of by the
    * overriden {@link #filterObjects(CompositeConstraint)}.
    *
    * Unlike other types of constraints, the default implementation does not
    * throw an exception for unknown constraint types. Instead, given its
    * "composite" nature, it builds a composite object set including those what
    * could be relevant for the filtered results.
    *
    * @param c
    *    Composite constraint used for the query.
    * @param q
    *    Query specification.
    */
   @Override
   protected ResultSet processQuery(CompositeConstraint c, QuerySpec q) {
      try {
         // Filter objects through the filterObject method
         Map<String, Object> requestContext = new ConcurrentHashMap<>();
         Object[] targetObjects = filterObjects(c, requestContext);

         return doProcessQuery(targetObjects, q, requestContext);
      } catch (Exception e) {
         MethodFault error = transformException(e);
         return createErrorResultSet(q.name, error);
      }
   }

   /**
    * Necessary part for response construction. Takes care of retrieving the
    * needed property values, and arrange them in the response.
    *
    * @param targetObjects
    *    Objects from the query.
    * @param q
    *    Query specification.
    * @param requestContext 
    *    The context of the request as a map from key to value
    *
    * @return
    *    The resulting response object.
    */
   private ResultSet doProcessQuery(Object[] targetObjects, QuerySpec q,
         Map<String, Object> requestContext) {
      assert targetObjects != null;

      // Stop here if the resulting object set is empty
      if (targetObjects.length == 0) {
         return ResultUtil.newEmptyResultSet();
      }

      // Apply PAGING if necessary
      Object[] pagedTargetObjects;
      // Without a resultSpec, or with a null or negative maxResultCount, all objects are returned.
      // Otherwise offset 20 and maxResultCount 10 select indices 20 to 29. commons-lang clamps the
      // end to the array length, so 25 objects give 5 items, and an offset past the end gives an
      // empty array of the same component type.
      if (q.resultSpec == null ||
            q.resultSpec.maxResultCount == null ||
            q.resultSpec.maxResultCount < 0) {
         pagedTargetObjects = targetObjects;
      } else {
         pagedTargetObjects = org.apache.commons.lang.ArrayUtils.subarray(
            targetObjects,
            q.resultSpec.offset,
            q.resultSpec.offset + q.resultSpec.maxResultCount);
      }

      // Extract all property names from the query
      String[] propertyNames = extractSupportedPropertyNames(q);

      // Retrieve the property values, for all target objects
      Map<String, Object []> properties =
         retrieveProperties(pagedTargetObjects, propertyNames, requestContext);

      // Create ResultSet from the targetObjects and property values
      ResultSet result = createResultSet(q.name,
                                         pagedTargetObjects,
                                         propertyNames,
                                         properties,
                                         targetObjects.length);

      // totalMatchedObjectCount is the count before paging, so clients can page through the full
      // match.
      return result;
   }

   /**
    * Descendants should implement this method to provide an empty array of
    * the source object type. It is also used as the array type of combined
    * filter results.
    *
    * @return
    *    Empty array of the source object type.
    */
   protected abstract Object[] getEmptyResult();

   /**
    * Filter the object for a relational constraint. This method will build the
    * initial object set (which match the constraint), which will be returned to
    * the generic property query methods.
    * * Example implementations: query list of objects, method call etc.
    *
    * AdDataProviderAdapterBase does not support built-in filtering by property
    * values. Typically, this method should retrieve ID property value (IP,
    * string, software) for the searches objects, then filter them according to
    * the given constraint. The return type of the operation will depend on the
    * autodeploy servie run-time data types.
    * 
    * @param c
    *    Relational constraint used for the query
    * @param requestContext 
    *    The context of the request as a map from key to value
    * 
    * @return
    *    Array of the objects which match the constraint.
    */
   protected abstract Object[] filterObjects(RelationalConstraint c, Map<String, Object> requestContext);

   /**
    * Filter the object for a object identity constraint. This method will build
    * the initial object set (which match the constraint), which will be
    * returned to the generic property query methods. The filter simply retrieve
    * the object equal to the gicen object identity constraint.
    *
    * @param c
    *    Object identity constraint used for the query
    * @param requestContext 
    *    The context of the request as a map from key to value
    * 
    * @return
    *    Array of the objects which match the constraint.
    */
   protected abstract Object[] filterObjects(ObjectIdentityConstraint c, Map<String, Object> requestContext);

   /**
    * Filter the object for composite constraint. This method will build the
    * initial object set (which match the constraint), which will be returned to
    * the generic property query methods. 
    *
    * The default implementation will recursively call the matching
    * {@link #filterObjects(ObjectIdentityConstraint)},
    * {@link #filterObjects(RelationalConstraint)},
    * {@link #filterObjects(CompositeConstraint)} methods for the nested
    * constraints. If the constraint type is not supported, the result will be
    * an empty set (no exceptions will be thrown).
    *
    * @param c
    *    Composite constraint used for the query
    * @param requestContext 
    *    The context of the request as a map from key to value
    * 
    * @return
    *    Array of the objects which match the constraint.
    */
   protected Object[] filterObjects(CompositeConstraint c, Map<String, Object> requestContext) {
      // Different implementations depending on the number of nested constraints
      if (c.nestedConstraints.length == 0) {
         // No nested constraints means nothing matches.
         return getEmptyResult();
      } else if (c.nestedConstraints.length == 1) {
         return filterByConstraintType(c.nestedConstraints[0], requestContext);
      } else {
         // Apply the first filter
         Object[] resultOfFirst =
            filterByConstraintType(c.nestedConstraints[0], requestContext);
         // From here on duplicates are dropped and order is lost, and membership relies on equals
         // and hashCode of the source objects. A single nested constraint skips this and keeps its
         // array as is.
         Set<Object> resultSet = new HashSet<Object>(Arrays.asList(resultOfFirst));

         // Apply all the remaining constraints and aggregate the result
         for (int i = 1; i < c.nestedConstraints.length; i++ ) {
            Object[] currentResult =
               filterByConstraintType(c.nestedConstraints[i], requestContext);
            // The array type comes from getEmptyResult, so a combined result keeps the subclass's
            // component type. objectsOnSameServer only checks servers when that runtime type is
            // ManagedObjectReference[].
            resultSet = applySetOperation(resultSet, currentResult, c.conjoiner);
         }

         return resultSet.toArray(getEmptyResult());
      }
   }

   /**
    * Wrapper method, which delegates to the matching filterObjects method
    * depending on the type of the constraint. If the constraint type is not
    * supported, the result will be an empty set (no exceptions will be thrown).
    *
    * @param c 
    *    Constraint used to filter objects.
    * @param requestContext 
    *    The context of the request as a map from key to value
    */
   final protected Object[] filterByConstraintType(Constraint c, Map<String, Object> requestContext) {
      if (c instanceof ObjectIdentityConstraint) {
         return filterObjects((ObjectIdentityConstraint) c, requestContext);
      } else if (c instanceof RelationalConstraint) {
         return filterObjects((RelationalConstraint) c, requestContext);
      } else if (c instanceof CompositeConstraint) {
         return filterObjects((CompositeConstraint) c, requestContext);
      } else {
         // Inside an OR this contributes nothing; inside an AND it empties the result.
         _logger.warn("Unhandled constraint type: " + c.getClass().getName());
         return getEmptyResult();
      }
   }

   /**
    * Retrieves all needed property values for the given objects, including
    * any related and derived properties. All non-derived properties are
    * retrieved first; the derived and relation property values are then
    * obtained based on the non-derived ones.
    *
    * @param sourceObjects
    *    Array with the target MORs
    * @param propertyNames
    *    All property names for which we need to retrieve values
    * @param requestContext 
    *    The context of the request as a map from key to value
    *
    * @return
    *    A map between the property name and the array of retrieved values
    *    (parallel to @param sourceObjects).
    */
   private Map<String, Object []> retrieveProperties(
         final Object[] sourceObjects, String[] propertyNames, Map<String, Object> requestContext) {
      // A page past the last matched object has no properties to read.
      if (sourceObjects.length == 0) {
         return new ConcurrentHashMap<String, Object[]>();
      }
      // Check parameter validity
      if (!objectsOnSameServer(sourceObjects)) {
         // This is only checked for ManagedObjectReference[] arrays. The whole query then becomes
         // an error result.
         throw new IllegalStateException("Unexpected query: objects from different servers");
      }

      // Split the property list to groups depending on the property type
      PropertyNamePartition partitionedProperties =
         extractNeededBaseProperties(propertyNames);

      // Retrieve and fill all non-derived properties
      Map<String, Object[]> valuesByProperty =
         retrieveBaseProperties(partitionedProperties.baseProperties,
                                sourceObjects, requestContext);

      // Compute all derived properties
      for (String derivedPropertyName : partitionedProperties.derivedProperties) {
         // Derived values are computed in HashSet order, and their inputs are only ever requested
         // as base properties. A derived property therefore must not read another derived value.
         DerivedProperty dp = _derivedProperties.get(derivedPropertyName);
         Object[] values = dp.getValues(sourceObjects, valuesByProperty);
         valuesByProperty.put(derivedPropertyName, values);
      }


      // Register related property calls
      List<Callable<Void>> relatedPropertyRequests = new ArrayList<Callable<Void>>();
      // Captured on the calling thread, and only when a pool exists, because pool threads do not
      // carry the servlet request that SessionUtil reads.
      final HttpServletRequest threadContext =
         _threadPoolExecutor != null ? SessionUtil.getHttpRequest() : null;
      // Written from pool threads, hence concurrent. It is merged into valuesByProperty only after
      // every request has finished.
      final Map<String, Object[]> relatedValuesByProperty = new ConcurrentHashMap<String, Object[]>();

      for (String relatedPropertyName : partitionedProperties.relatedProperties) {
         // Retrieve related property object from ids
         RelatedProperty relatedPropertyDescriptor =
            _relatedProperties.get(relatedPropertyName);
         // The relation is either a base property or a derived one computed in the loop above.
         // That is why derived properties are computed before related ones.
         assert valuesByProperty.containsKey(relatedPropertyDescriptor.relation);
         final Object[] relatedObjects =
            valuesByProperty.get(relatedPropertyDescriptor.relation);

         // Prepare the property names
         final Set<Object> relatedObjectsNormalized = new HashSet<Object>();

         // Null relations are skipped and the set removes duplicates, so each related object is
         // queried once. For example, relations [m1, null, m1] send a single request for m1.
         for (Object o : relatedObjects) {
            if (o == null) {
               continue;
            }

            assert (o instanceof ManagedObjectReference);
            relatedObjectsNormalized.add(o);
         }

         // No request is made when every relation value is null. The property is then absent and
         // reported as null.
         if (relatedObjectsNormalized.size() == 0) {
            continue;
         }

         // Add a new related request
         relatedPropertyRequests.add(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               final HttpServletRequest previousRequest =
                  threadContext != null ? SessionUtil.getHttpRequest() : null;
               try {
                  // multi-threaded environment - the servlet request context
                  // needs to be propagated to the threads in the thread pool
                  if (threadContext != null) {
                     SessionUtil.setHttpRequest(threadContext);
                  }

                  // Execute the property request
                  PropertyValue[] resultsOnRelatedObjects =
                     _queryExecutor.getProperties(
                        relatedObjectsNormalized.toArray(new Object[relatedObjectsNormalized.size()]),
                        new String[] {relatedPropertyDescriptor.propertyOnRelatedObject});

                  // relatedObjects[i] belongs to sourceObjects[i], so base and derived value
                  // arrays must be parallel to sourceObjects. A null or unmatched relation leaves
                  // null at that index.
                  Object[] values = new Object[sourceObjects.length];
                  for (int i = 0; i < sourceObjects.length; i++) {
                     if (relatedObjects[i] != null) {
                        values[i] =
                           findPropertyValueByObject(resultsOnRelatedObjects, relatedObjects[i]);
                     }
                  }

                  relatedValuesByProperty.put(relatedPropertyName, values);
               } catch (Exception e) {
                  // The property stays absent from the map, and createResultItems then leaves its
                  // slot null for every object.
                  _logger.error("Data service exception when retrieving property " +
                        relatedPropertyDescriptor.propertyOnRelatedObject +
                        " on relation " + relatedPropertyDescriptor.relation);
               } finally {
                  if (threadContext != null) {
                     SessionUtil.setHttpRequest(previousRequest);
                  }
               }
               return null;
            }
         });
      }

      // Invoke the related property requests
      if (!relatedPropertyRequests.isEmpty()) {
         try {
            if (_threadPoolExecutor != null) {
               // invokeAll blocks until every request completes. Each callable catches its own
               // exceptions, so one failed relation only leaves that property out.
               _threadPoolExecutor.invokeAll(relatedPropertyRequests);
            } else {
               // Invoked in-the-context, no parallelization.
               for (Callable<Void> request : relatedPropertyRequests) {
                  request.call();
               }
            }
            for (Map.Entry<String, Object[]> entry : relatedValuesByProperty.entrySet()) {
               valuesByProperty.put(entry.getKey(), entry.getValue());
            }
         } catch (Exception ex) {
            // An interrupted or rejected invocation skips the merge, so none of the related values
            // reach the result. The query itself still succeeds.
            _logger.error("Failed to request related properties", ex);
         }
      }

      // Wait for related properties. At this point, relevant values will
      // have been gathered.
      return valuesByProperty;
   }

   /**
    * Retrieves all property values of the non-derived, non-related properties.
    * 
    * The derived classes should implement this method.
    * 
    * @param baseProperties
    *    Set of the property names to be retrieved.
    * @param sourceObjects
    *    Array of the object to retrieve properties from.
    * @param requestContext 
    *    The context of the request as a map from key to value
    * 
    * @return
    *    Map from property name to array of property values.
    */
   protected abstract Map<String, Object[]> retrieveBaseProperties(
         Set<String> baseProperties, Object[] sourceObjects, Map<String, Object> requestContext);

   /**
    * Based on the list of property names for a property request, determine
    * which properties are normal base properties and which properties need to
    * be calculated (for derived or related properties).
    *
    * @param propertyNames
    *    The property names from a property request.
    *
    * @return
    *    The property names split into base, derived and related groups. The
    *    base properties will either be given in the request or needed for
    *    derived or related properties.
    */
   private PropertyNamePartition extractNeededBaseProperties(
         String[] propertyNames) {
      final Set<String> baseProperties = new HashSet<String>();
      final Set<String> derivedProperties = new HashSet<String>();
      final Set<String> relatedProperties = new HashSet<String>();

      for (String pn : propertyNames) {
         // A name registered as both derived and related is treated as derived. A related name
         // wins over a base one.
         if (_derivedProperties.containsKey(pn)) {
            addDerivedProperty(pn, baseProperties);
            derivedProperties.add(pn);
         } else if (_relatedProperties.containsKey(pn)) {
            String relationBackingProperty =
               _relatedProperties.get(pn).relation;

            if (_derivedProperties.containsKey(relationBackingProperty)) {
               addDerivedProperty(relationBackingProperty, baseProperties);
               derivedProperties.add(relationBackingProperty);
            } else {
               // A non-derived relation is requested as a base property even if it was not asked
               // for and is missing from _baseProperties.
               baseProperties.add(relationBackingProperty);
            }
            relatedProperties.add(pn);
         } else {
            baseProperties.add(pn);
         }
      }

      // The base set holds the requested base names plus every input needed by derived and related
      // properties. retrieveBaseProperties must return a mutable map, because derived and related
      // values are put into it.
      return new PropertyNamePartition(
         baseProperties, derivedProperties, relatedProperties);
   }

   /**
    * Add the input properties needed by a derived property to the given base
    * property set.
    *
    * @param propertyName
    *    Derived property. Must be a key of _derivedProperties.
    * @param basePropertiesOut
    *    Property list that will be modified by the method.
    */
   private void addDerivedProperty(
         String propertyName, Set<String> basePropertiesOut) {
      assert _derivedProperties.containsKey(propertyName);
      DerivedProperty dp = _derivedProperties.get(propertyName);
      for (String bpn : dp.getInputPropertyNames()) {
         basePropertiesOut.add(bpn);
      }
   }

   /**
    * Group object, property, and value mappings into a result set.
    *
    * @param queryName
    *    Query name.
    * @param objects
    *    Array with the DataService items whose properties are sent back.
    * @param propertyNames
    *    Property names to be included in the response (both base and derived).
    * @param propertyValues
    *    Retrieved property values of all types of properties.
    * @param totalMatchedObjectCount
    *    Total matches from the query
    *
    * @return
    *    ResultSet object
    */
   private ResultSet createResultSet(
         String queryName, Object[] objects, String[] propertyNames,
         Map<String, Object[]> propertyValues, int totalMatchedObjectCount) {
      ResultSet result = new ResultSet();
      result.queryName = queryName;
      result.totalMatchedObjectCount = totalMatchedObjectCount;
      result.items = createResultItems(objects, propertyNames, propertyValues);
      return result;
   }

   /**
    * Create a list containing the matching items.
    *
    * @param sourceObjects
    *    Source objects for which the query was processed.
    * @param propertyNames
    *    Property names requested.
    * @param propertyValues
    *    Map of retrieved property values (base, related and derived).
    *
    * @returns
    *    Result item list.
    */
   private ResultItem[] createResultItems(
         Object[] sourceObjects, String[] propertyNames,
         Map<String, Object[]> propertyValues) {
      final ResultItem[] result = new ResultItem[sourceObjects.length];

      // Create a ResultItem for each object compiling the query response
      for (int i = 0; i < sourceObjects.length; i++) {
         final ResultItem itemForObject = new ResultItem();
         itemForObject.properties = new PropertyValue[propertyNames.length];
         itemForObject.resourceObject = sourceObjectToReference(sourceObjects[i]);

         for (int j = 0; j < propertyNames.length; j++) {
            if (propertyValues.containsKey(propertyNames[j])) {
               PropertyValue propVal = new PropertyValue();
               propVal.propertyName = propertyNames[j];
               propVal.resourceObject = sourceObjectToReference(sourceObjects[i]);
               // Reads index i, so every value array must have at least as many entries as
               // sourceObjects. Names without any value leave null in properties.
               propVal.value = propertyValues.get(propertyNames[j])[i];
               itemForObject.properties[j] = propVal;
            }
         }

         result[i] = itemForObject;
      }

      return result;
   }

   /**
    * Creates error result set based on error message.
    *
    * @param queryName
    *    Query name.
    * @param error
    *    Error message
    *
    * @return
    *    ResultSet with the "error" field set to the given error
    */
   private ResultSet createErrorResultSet(String queryName, MethodFault error) {
      ResultSet result = new ResultSet();
      result.queryName = queryName;
      result.error = error;
      return result;
   }

   /**
    * Creates an "Object not found" exception result set.
    *
    * @param queryName
    *    Query name.
    *
    * @return
    *    ResultSet with the "error" field set to "object not found"
    */
   private ResultSet createObjectNotFoundResultSet(String queryName) {
      ResultSet result = new ResultSet();
      result.queryName = queryName;
      result.error = new MethodFault(ResourceUtil.getString(
         "autodeployservice",
         "objectNotFound.message",
         AdDataProviderAdapterBase.class.getClassLoader()));
      return result;
   }

   /**
    * Convert source object to the corresponding object reference.
    *
    * @param sourceObject
    *    Array item.
    *
    * @return
    *    Corresponding object reference.
    */
   protected abstract Object sourceObjectToReference(Object sourceObject);

   /**
    * Check whether the given MORs are from consistent server.
    *
    * @return
    *    True iff all items in the array have the same ServerGUID.
    */
   private static boolean objectsOnSameServer(Object[] objectRefs) {
      // Other array types are not checked, including an Object[] that holds references. Every GUID
      // is compared with equals against the first element's.
      if (!(objectRefs instanceof ManagedObjectReference[])) {
         // Method is not supported on objects with no server
         return true;
      }

      ManagedObjectReference[] objects = (ManagedObjectReference[]) objectRefs;

      String serverGuid = objects[0].getServerGuid();
      for (int i = 1; i < objects.length; i++) {
         if (!serverGuid.equals(objects[i].getServerGuid())) {
            return false;
         }
      }
      return true;
   }

   /**
    * Execute a binary set operation on a generic set stored in a collection and
    * an array.
    *
    * @param lhs
    *    Collection of unique objects.
    * @param rhs
    *    Items to be added/intersected/subtracted to/from the collection.
    * @param op
    *    The set operation (AND -> intersect, OR -> union, EXCEPT -> difference)
    *
    * @return
    *    Set consisting of the elements of the union, intersection or
    *    difference.
    */
   private static Set<Object> applySetOperation(
         Set<Object> lhs, Object[] rhs, Conjoiner op) {
      // OR and EXCEPT modify lhs in place and return it, while AND returns a new set. Callers must
      // use the returned set rather than the lhs they passed.
      assert rhs != null;
      Set<Object> result;

      // Apply the correct operation over the given array and set
      if (op == Conjoiner.AND) {
         // Intersection operation
         result = new HashSet<Object>();
         for (Object o : rhs) {
            if (lhs.contains(o)) {
               result.add(o);
            }
         }
      } else if (op == Conjoiner.OR) {
         // Union operation
         result = lhs;
         for (Object o : rhs) {
            result.add(o);
         }
      } else if (op == Conjoiner.EXCEPT) {
          // Difference operation
          result = lhs;
          for (Object o : rhs) {
             result.remove(o);
          }
      } else {
         // Not supported operation
         throw new IllegalStateException("Unexpected conjoiner");
      }

      return result;
   }

   /**
    * Transform the exception so it can be understand by the client.
    *
    * @param e
    *    Thrown exception.
    *
    * @return
    *    Method fault instance to represent the exception returned to the
    *    client
    */
   private MethodFault transformException(Exception e) {
      MethodFault result;

      if (e instanceof UnexpectedStatusCodeException
               || e instanceof RemoteException) {
         String messageToShow;
         // The cause's message is preferred when present, and it is placed into the localized
         // connectionError template.
         if (e.getCause() != null) {
            messageToShow = e.getCause().getLocalizedMessage();
         } else {
            messageToShow = e.getLocalizedMessage();
         }

         result = new ConnectionFault(ResourceUtil.getString(
            "autodeployservice",
            "connectionError.message",
            new String[] { messageToShow },
            AdDataProviderAdapterBase.class.getClassLoader()));
      } else {
         // Other exceptions carry only their message, which may be null.
         result = new MethodFault(e.getMessage());
      }

      return result;
   }

   /**
    * Determines the names of those properties from the query's property specs
    * that this data provider can treat (handle and retrieve).
    * 
    * @param q
    *    Query spec.
    * 
    * @return
    *    Property names array.
    */
   private String[] extractSupportedPropertyNames(QuerySpec q) {
      // The set removes names repeated across property specs, so the returned order does not
      // follow the request. Unsupported names are dropped without an error.
      final HashSet<String> result = new HashSet<String>();

      // Check every property
      for (PropertySpec ps : q.resourceSpec.propertySpecs) {
         for (String propName : ps.propertyNames) {
            boolean isPropertySupported = _baseProperties.contains(propName) ||
                  _derivedProperties.containsKey(propName) ||
                  _relatedProperties.containsKey(propName);

            if (isPropertySupported) {
               result.add(propName);
            }
         }
      }

      return result.toArray(new String[result.size()]);
   }

   /**
    * Return the property value for a passed resource object from an array of
    * PropertyValue objects.
    *
    * @param haystack
    *    Array of PropertyValue objects.
    * @param resource
    *    Resource object.
    *
    * @return
    *    Property value, or null if not found.
    */
   private static Object findPropertyValueByObject(
            PropertyValue[] haystack, Object resource) {
      for (PropertyValue pv : haystack) {
         // This is a linear search by equals on resourceObject, and the first match wins. Null
         // means either no match or a value that is itself null.
         if (pv.resourceObject.equals(resource)) {
            return pv.value;
         }
      }

      return null;
   }

   /**
    * Property names partitioned into base, related and derived properties.
    */
   private static class PropertyNamePartition {
      final Set<String> baseProperties;
      final Set<String> derivedProperties;
      final Set<String> relatedProperties;

      PropertyNamePartition(
            Set<String> bp, Set<String> dp, Set<String> rp) {
         baseProperties = bp;
         derivedProperties = dp;
         relatedProperties = rp;
      }
   }
}
