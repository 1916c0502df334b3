package com.vmware.vsphere.client.autodeploy.impl;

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
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.h5.autodeploy.impl.RelatedProperty;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers data queries for one object type by filtering target objects by constraint, paging them,
 * and filling in base, derived and related properties.
 */
public abstract class AdDataProviderAdapterBase extends DataProviderAdapterBase {
   private static final Log _logger = LogFactory.getLog(AdDataProviderAdapterBase.class);

   private final QueryExecutor _queryExecutor;

   private Set<String> _baseProperties;
   private Map<String, DerivedProperty> _derivedProperties;
   private Map<String, RelatedProperty> _relatedProperties;

   protected AdDataProviderAdapterBase(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   protected abstract Set<String> initBaseProperties();
   protected abstract Map<String, DerivedProperty> initDerivedProperties();
   protected abstract Map<String, RelatedProperty> initRelatedProperties();

   /**
    * Must run before any query: the property maps stay null until then.
    */
   public final void init() {
      _baseProperties = initBaseProperties();
      _derivedProperties = initDerivedProperties();
      _relatedProperties = initRelatedProperties();
   }

   protected ResultSet processQuery(RelationalConstraint c, QuerySpec q) {
      try {
         Object[] targetObjects = filterObjects(c);

         return doProcessQuery(targetObjects, q);
      } catch (Exception e) {
         // Any exception, including ones thrown while filtering, becomes an error result. Nothing
         // propagates to the caller.
         MethodFault error = transformException(e);

         return createErrorResultSet(q.name, error);
      }
   }

   protected ResultSet processQuery(ObjectIdentityConstraint c, QuerySpec q) {
      try {
         Object[] targetObjects = filterObjects(c);

         // Unlike the relational and composite overloads, an identity lookup that matches nothing
         // is reported as an error, not as an empty result.
         if (ArrayUtil.isNullOrEmpty(targetObjects)) {
            return createObjectNotFoundResultSet(q.name);
         }

         return doProcessQuery(targetObjects, q);
      } catch (Exception e) {
         MethodFault error = transformException(e);

         return createErrorResultSet(q.name, error);
      }
   }

   protected ResultSet processQuery(CompositeConstraint c, QuerySpec q) {
      try {
         Object[] targetObjects = filterObjects(c);

         return doProcessQuery(targetObjects, q);
      } catch (Exception e) {
         MethodFault error = transformException(e);

         return createErrorResultSet(q.name, error);
      }
   }

   /**
    * Handles a data request for "target objects" X and property spec <PS>. It is assumed that the
    * IP has pre-computed X by processing some constraint, and all objects in the array X belong to
    * the same type. There are 2 main categories of properties that can be requested on X - base
    * properties, that must be directly and efficiently retrievable for all objects in X; and
    * derived properties that are computed from base ones. Note, that base properties can "reference
    * other objects" and these other objects can have other properties. All base properties in the
    * query are extracted from <PS> and queried. The values for the base properties are used to
    * evaluate the derived properties in <PS>. Paging is applied on the objects X as specified in
    * the query.
    *
    * Example1: objects = <host1, host2> and property <PS> = {"hostName", "vms", "vmCount",
    * "vmRunningCount", "vmStoppedCount", "vmPausedCount"} 1) The following base properties need to
    * be queried: "hostName, "vms" 2) The values for the base properties for the 2 hosts are
    * retrieved and the derived properties are computed.
    */
   private ResultSet doProcessQuery(Object[] targetObjects, QuerySpec q) {
      assert targetObjects != null;

      // Returning here skips paging and every property query.
      if(targetObjects.length == 0) {
         return ResultUtil.newEmptyResultSet();
      }

      Object[] pagedTargetObjects;
      // A null or negative maxResultCount means no paging: every matched object is returned.
      if (q.resultSpec == null || q.resultSpec.maxResultCount == null || q.resultSpec.maxResultCount < 0) {
         pagedTargetObjects = targetObjects;
      } else {
         // subarray clamps the end to the array length and yields an empty array when offset is
         // past the end. For example, 10 objects with offset 8 and max 5 give indices 8 and 9.
         pagedTargetObjects = ArrayUtils.subarray(targetObjects, q.resultSpec.offset, (q.resultSpec.offset + q.resultSpec.maxResultCount));
      }

      String[] propertyNames = extractSupportedPropertyNames(q);
      Map<String, Object[]> properties = retrieveProperties(pagedTargetObjects, propertyNames);
      // The total is the count before paging, so clients see how many objects matched even when
      // only one page is returned.
      ResultSet result = createResultSet(q.name, pagedTargetObjects, propertyNames, properties, targetObjects.length);
      return result;
   }

   protected abstract Object[] getEmptyResult();

   protected abstract Object[] filterObjects(RelationalConstraint c);

   protected abstract Object[] filterObjects(ObjectIdentityConstraint c);

   /**
    * Evaluates a CompositeConstraint by applying a series of set operations on the results of
    * evaluating the sub-constraints. For each nested constraint, filterByConstraintType() gets
    * called, which may call filterObjects() once again. For example, for (C1 UNION C2),
    * filterByConstraintType(C1) is evaluated to <o1, o2, o3> and filterByConstraintType(C2) is
    * evaluated to <o2, o5, o8, o6>, and the two results are UNION-ed to <o1, o2, o3, o5, o8, o6>.
    */
   protected Object[] filterObjects(CompositeConstraint c) {
      // Special case: the nested constraint array might be empty.
      if (c.nestedConstraints.length == 0) {
         // An empty composite matches nothing, whatever the conjoiner.
         return getEmptyResult();
      }

      // Special case: the nested constraint array might contain just one constraint. This is an
      // optimization to avoid working with the HashSet class.
      if (c.nestedConstraints.length == 1) {
         return filterByConstraintType(c.nestedConstraints[0]);
      }

      Object[] resultOfFirst = filterByConstraintType(c.nestedConstraints[0]);
      // The HashSet drops duplicates, and the returned order follows hash iteration, not the order
      // of the nested results. Elements need consistent equals and hashCode.
      Set<Object> resultSet = new HashSet<Object>(Arrays.asList(resultOfFirst));

      // Operations fold left: for C1 EXCEPT C2 EXCEPT C3 the result is (C1 minus C2) minus C3.
      for(int i = 1; i < c.nestedConstraints.length; ++i) {
         Object[] currentResult = filterByConstraintType(c.nestedConstraints[i]);
         resultSet = applySetOperation(resultSet, currentResult, c.conjoiner);
      }

      // Passing getEmptyResult() makes the returned array take the subclass's element type rather
      // than Object[]. objectsOnSameServer tests that runtime array type, so a plain Object[] here
      // would skip the server check.
      return resultSet.toArray(getEmptyResult());
   }

   /**
    * Invokes the correct filterObjects() overload depending on the constraint type - an "instanceof
    * on steroids".
    */
   protected final Object[] filterByConstraintType(Constraint c) {
      if (c instanceof ObjectIdentityConstraint) {
         return filterObjects((ObjectIdentityConstraint) c);
      } else if (c instanceof RelationalConstraint) {
         return filterObjects((RelationalConstraint) c);
      } else if (c instanceof CompositeConstraint) {
         return filterObjects((CompositeConstraint) c);
      } else {
         _logger.warn("Unhandled constraint type: " + c.getClass().getName());
         // Unknown constraint types match nothing instead of failing the query.
         return getEmptyResult();
      }
   }

   /**
    * Retrieves the values of the given properties for a set of objects.
    *
    * @param sourceObjects Not null.
    */
   private Map<String, Object[]> retrieveProperties(Object[] sourceObjects, String[] propertyNames) {
      // The exception is caught by processQuery and turned into an error result.
      if (!objectsOnSameServer(sourceObjects)) {
         throw new IllegalStateException("Unexpected query: objects from different servers");
      }

      PropertyNamePartition partitionedProperties = extractNeededBaseProperties(propertyNames);

      // If some of the requested base properties represent other objects, remember these objects,
      // because they may be requested for their own properties in the query.
      Map<String, Object[]> valuesByProperty = retrieveBaseProperties(partitionedProperties.baseProperties, sourceObjects);

      // Compute the derived properties - the values for the base properties are known
      for (String derivedPropertyName : partitionedProperties.derivedProperties) {
         // Derived inputs are all requested as base properties by addDerivedProperty. Only base
         // values are guaranteed to be present here, whatever the set iteration order.
         DerivedProperty dp = _derivedProperties.get(derivedPropertyName);

         Object[] values = dp.getValues(sourceObjects, valuesByProperty);

         valuesByProperty.put(derivedPropertyName, values);
      }

      // Related properties are handled last because their relation values come from the base or
      // derived values filled in above.
      for (String relatedPropertyName : partitionedProperties.relatedProperties) {
         RelatedProperty relatedPropertyDescriptor = _relatedProperties.get(relatedPropertyName);

         assert valuesByProperty.containsKey(relatedPropertyDescriptor.relation);

         Object[] relatedObjects = valuesByProperty.get(relatedPropertyDescriptor.relation);
         // Nulls are dropped and duplicates collapse, so each related object is queried only once.
         Set<Object> relatedObjectsNormalized = new HashSet<Object>();
         for (Object o : relatedObjects) {
            if (o != null) {
               assert o instanceof ManagedObjectReference;
               relatedObjectsNormalized.add(o);
            }
         }

         // With no related objects the property stays absent from the map, and createResultItems
         // leaves it unset.
         if (relatedObjectsNormalized.size() == 0) {
            continue;
         }

         try {
            // All related objects are fetched in one batched call for the single target property.
            PropertyValue[] resultsOnRelatedObjects = _queryExecutor.getProperties(relatedObjectsNormalized.toArray(new Object[relatedObjectsNormalized.size()]), new String[] {
               relatedPropertyDescriptor.propertyOnRelatedObject });

            // values[i] must line up with sourceObjects[i], because relatedObjects is indexed the
            // same way.
            Object[] values = new Object[sourceObjects.length];
            for (int i = 0; i < sourceObjects.length; i++) {
               // It is possible that the source object has no related object.
               if (relatedObjects[i] != null) {
                  values[i] = findPropertyValueByObject(resultsOnRelatedObjects, relatedObjects[i]);
               }
            }

            valuesByProperty.put(relatedPropertyName, values);
         } catch (Exception e) {
            _logger.error("Data service exception when retrieving property " + relatedPropertyDescriptor.propertyOnRelatedObject
                     + " on relation "
                     + relatedPropertyDescriptor.relation);
            // property will be missing for this object in the result
         }
      }

      return valuesByProperty;
   }

   protected abstract Map<String, Object[]> retrieveBaseProperties(Set<String> propertyNames, Object[] sourceObjects);

   /**
    * Splits the requested property names into base, derived and related properties. The base
    * properties include the inputs of the derived properties and the relations backing the
    * related properties.
    */
   private PropertyNamePartition extractNeededBaseProperties(String[] propertyNames) {
      Set<String> baseProperties = new HashSet<String>();
      Set<String> derivedProperties = new HashSet<String>();
      Set<String> relatedProperties = new HashSet<String>();

      for (String pn : propertyNames) {
         // Derived is checked before related, so a name in both maps is treated as derived. Any
         // other name goes to the base set.
         if (_derivedProperties.containsKey(pn)) {
            addDerivedProperty(pn, baseProperties);
            derivedProperties.add(pn);
         } else if (_relatedProperties.containsKey(pn)) {
            String relationBackingProperty = _relatedProperties.get(pn).relation;

            // The relation may itself be derived. In that case its inputs become base properties
            // and it is computed before the related loop runs.
            if (_derivedProperties.containsKey(relationBackingProperty)) {
               addDerivedProperty(relationBackingProperty, baseProperties);
               derivedProperties.add(relationBackingProperty);
            } else {
               baseProperties.add(relationBackingProperty);
            }
            relatedProperties.add(pn);
         } else {
            baseProperties.add(pn);
         }
      }

      return new PropertyNamePartition(baseProperties, derivedProperties, relatedProperties);
   }

   private void addDerivedProperty(String propertyName, Set<String> basePropertiesOut) {
      assert _derivedProperties.containsKey(propertyName);

      for (String bpn : _derivedProperties.get(propertyName).getInputPropertyNames()) {
         basePropertiesOut.add(bpn);
      }
   }

   /**
    * Constructs the ResultSet object, where every object in objects has an accompanying
    * ResultItem. Properties without retrieved values are left unset in the items.
    */
   private ResultSet createResultSet(String queryName, Object[] objects, String[] propertyNames, Map<String, Object[]> propertyValues, int totalMatchedObjectCount) {
      ResultSet result = new ResultSet();
      result.queryName = queryName;
      result.totalMatchedObjectCount = totalMatchedObjectCount;
      result.items = createResultItems(objects, propertyNames, propertyValues);

      return result;
   }

   /**
    * Postconditions: 1) result.length == sourceObjects.length 2) for $i in ascending order in
    * [0..sourceObjects.length - 1]: result[i].properties.length == propertyNames.length 3) for $i in
    * ascending order in [0..sourceObjects.length - 1]: for $j in ascending order in
    * [0..propertyNames.length - 1]: if propertyValues contains propertyNames[$j], then
    * result[i].properties[$j].value == propertyValues[propertyNames[$j]][i]
    */
   private ResultItem[] createResultItems(Object[] sourceObjects, String[] propertyNames, Map<String, Object[]> propertyValues) {
      ResultItem[] result = new ResultItem[sourceObjects.length];

      for (int i = 0; i < sourceObjects.length; i++) {
         ResultItem itemForObject = new ResultItem();
         // Entries for properties with no values stay null.
         itemForObject.properties = new PropertyValue[propertyNames.length];
         itemForObject.resourceObject = sourceObjectToReference(sourceObjects[i]);

         for (int j = 0; j < propertyNames.length; j++) {
            if (propertyValues.containsKey(propertyNames[j])) {
               PropertyValue propVal = new PropertyValue();

               propVal.propertyName = propertyNames[j];
               propVal.resourceObject = sourceObjectToReference(sourceObjects[i]);
               // Every value array must hold at least sourceObjects.length entries, indexed like
               // sourceObjects.
               propVal.value = propertyValues.get(propertyNames[j])[i];

               itemForObject.properties[j] = propVal;
            }
         }

         result[i] = itemForObject;
      }

      return result;
   }

   /**
    * An error result carries no items.
    */
   private ResultSet createErrorResultSet(String queryName, MethodFault error) {
      ResultSet result = new ResultSet();
      result.queryName = queryName;
      result.error = error;

      return result;
   }

   private ResultSet createObjectNotFoundResultSet(String queryName) {
      ResultSet result = new ResultSet();
      result.queryName = queryName;
      result.error = new MethodFault(ResourceUtil.getString("autodeployservice", "objectNotFound.message", AdDataProviderAdapterBase.class.getClassLoader()));

      return result;
   }

   protected abstract Object sourceObjectToReference(Object sourceObject);

   private static boolean objectsOnSameServer(Object[] objectRefs) {
      if (!(objectRefs instanceof ManagedObjectReference[])) {
         return true;
      }
      ManagedObjectReference[] objects = (ManagedObjectReference[]) objectRefs;
      // A page past the end of the results is empty.
      if (objects.length == 0) {
         return true;
      }
      String serverGuid = objects[0].getServerGuid();
      for (int i = 1; i < objects.length; i++) {
         if (!serverGuid.equals(objects[i].getServerGuid())) {
            return false;
         }
      }
      return true;
   }

   /**
    * Combines lhs and rhs according to the conjoiner.
    *
    * @throws IllegalStateException if op is neither AND, OR nor EXCEPT.
    */
   private static Set<Object> applySetOperation(Set<Object> lhs, Object[] rhs, Conjoiner op) {
      assert rhs != null;

      // Watch out for aliasing here: for OR and EXCEPT lhs is modified in place and returned.
      Set<Object> result;

      if (op == Conjoiner.AND) {
         Set<Object> temp = new HashSet<Object>();
         for (Object o : rhs) {
            if (lhs.contains(o)) {
               temp.add(o);
            }
         }
         result = temp;

      } else if (op == Conjoiner.OR) {
         result = lhs;
         for (Object o : rhs) {
            result.add(o);
         }

      } else if (op == Conjoiner.EXCEPT) {
         result = lhs;
         for (Object o : rhs) {
            result.remove(o);
         }
      } else {
         // The exception reaches processQuery and becomes an error result.
         throw new IllegalStateException("Unexpected conjoiner");
      }

      return result;
   }

   /**
    * Turns an exception into a MethodFault that can be displayed to the user. Connection errors
    * are reported with a localized connection error message.
    */
   private MethodFault transformException(Exception e) {
      MethodFault result;
      if (e instanceof UnexpectedStatusCodeException || e instanceof RemoteException) {
         String messageToShow;
         // For connection errors the cause's message is preferred when one exists.
         if (e.getCause() != null) {
            messageToShow = e.getCause().getLocalizedMessage();
         } else {
            messageToShow = e.getLocalizedMessage();
         }

         result = new MethodFault(ResourceUtil.getString("autodeployservice", "connectionError.message", new String[] { messageToShow }, AdDataProviderAdapterBase.class.getClassLoader()));
      } else {
         // Any other exception is shown with its raw message, which may be null.
         result = new MethodFault(e.getMessage());
      }

      return result;
   }

   /**
    * Walks the input QuerySpec's ResourceSpec and returns all supported property names that are in
    * it. The property name will not appear more than once in the list even if it is requested
    * multiple times.
    */
   private String[] extractSupportedPropertyNames(QuerySpec q) {
      // A HashSet removes duplicates but loses the request order. Result items follow this array's
      // order, not the query's.
      HashSet<String> result = new HashSet<String>();

      // Names that are not base, derived or related are dropped silently.
      for (PropertySpec ps : q.resourceSpec.propertySpecs) {
         for (String propName : ps.propertyNames) {
            boolean isPropertySupported =
               _baseProperties.contains(propName) ||
               _derivedProperties.containsKey(propName) ||
               _relatedProperties.containsKey(propName);

            if (isPropertySupported) {
               result.add(propName);
            }
         }
      }

      return result.toArray(new String[result.size()]);
   }

   private static Object findPropertyValueByObject(PropertyValue[] haystack, Object resource) {
      for (PropertyValue pv : haystack) {
         // The first match wins, and null is returned when the object has no entry.
         if (pv.resourceObject.equals(resource)) {
            return pv.value;
         }
      }

      return null;
   }

   /**
    * Holds the base, derived and related property names that one query needs.
    */
   private static class PropertyNamePartition {
      final Set<String> baseProperties;
      final Set<String> derivedProperties;
      final Set<String> relatedProperties;

      PropertyNamePartition(Set<String> bp, Set<String> dp, Set<String> rp) {
         baseProperties = bp;
         derivedProperties = dp;
         relatedProperties = rp;
      }
   }
}
