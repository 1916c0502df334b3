package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResourceItem;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for data service queries: filtering objects by property constraints, extracting
 * constraints and requested properties, and building and merging result sets.
 */
public class SearchUtil {

   private static final Log _logger = LogFactory.getLog(SearchUtil.class);

   /**
    * Filters a list of objects according to the property constraints contained
    * in the query spec and stores them in a result set.
    *
    * @param objects
    *           Objects to filter.
    * @param propertyConstraints
    *           Query constraints extracted from the constraint tree.
    * @param query
    *           Query representation.
    * @param dataService
    *           Data service for getting the properties of the objects.
    * @return A result set containing the objects which meet the specified property
    *         constraints.
    */
   public static ResultSet createFilteredResultSet(
         List<? extends ManagedObjectReference> objects,
         Set<PropertyConstraint> propertyConstraints,
         QuerySpec query,
         DataService dataService) {
      ValidationUtil.paramsNotNull(propertyConstraints, objects, dataService);

      if (objects.isEmpty()) {
         return ResultUtil.newEmptyResultSet();
      }

      Set<String> requestedProperties = SearchUtil.propertySet(query);

      if (propertyConstraints.isEmpty()) {
         return SearchUtil.createResultSet(objects, requestedProperties,
               query.resultSpec);
      }

      Set<String> filterProperties = getFilterProperties(propertyConstraints);
      // This is reached only when every constraint had a null or empty property name. The objects
      // are then returned unfiltered rather than all being rejected.
      if (filterProperties.isEmpty()) {
         _logger.error("Failed to extract property names from property constraints.");
         return SearchUtil.createResultSet(objects, requestedProperties,
               query.resultSpec);
      }

      try {
         // The list is built from a HashMap, so the surviving objects are not in the input order.
         // Objects that are equal under equals() come back as a single entry.
         List<ResultObject> objectsWithProperties = getProperties(
               filterProperties, objects, dataService);
         for (Iterator<ResultObject> it = objectsWithProperties.iterator(); it.hasNext();) {
            ResultObject objectWithProperties = it.next();
            // Constraints are OR-ed: an object stays if any one constraint matches one of its
            // fetched properties. An object with no value for any constrained property is dropped.
            if (!meetsAnyConstraint(objectWithProperties.getProperties(),
                  propertyConstraints)) {
               it.remove();
            }
         }
         return SearchUtil.createResultSet(objectsWithProperties,
               requestedProperties, query.resultSpec);
      } catch (Exception e) {
         _logger.error("Exception occured getting " + filterProperties.size() +
               " properties for " + objects.size() + " objects", e);
         // Failures are reported through the error field of the result set instead of being thrown
         // to the caller.
         return ResultUtil.newErrorResultSet(e);
      }
   }

   /**
    * Returns true if the resultSpec does not request any results items.
    * Queries that do not want result items, ask the extension to return only the
    * total object matches count by specifying a 0 for {@link ResultSpec#maxResultCount}.
    */
   public static boolean isObjectCountQuery(ResultSpec resultSpec) {
      // A missing maxResultCount means items are wanted, so this is not a count query.
      if (resultSpec == null || resultSpec.maxResultCount == null) {
         return false;
      }
      return resultSpec.maxResultCount == 0;
   }

   /**
    * @see #isObjectCountQuery(ResultSpec)
    */
   public static boolean isObjectCountQuery(QuerySpec query) {
      return SearchUtil.isObjectCountQuery(query.resultSpec);
   }

   /**
    * @return a result set that contains only matched objects count
    */
   public static ResultSet createResultSet(int count) {
      ResultSet results = new ResultSet();
      results.totalMatchedObjectCount = count;
      return results;
   }

   /**
    * Constructs a result set from a list of objects. It then filters the
    * properties in these objects according to the query's property specs.
    */
   public static ResultSet createResultSet(
         List<? extends ManagedObjectReference> objects,
         Set<String> requestedProperties,
         ResultSpec resultSpec) {
      if (objects.isEmpty()) {
         return ResultUtil.newEmptyResultSet();
      }

      ResultSet resultSet = new ResultSet();
      resultSet.totalMatchedObjectCount = objects.size();

      // The count is set before this return, so a count-only query still gets
      // totalMatchedObjectCount while items stays null.
      if (isObjectCountQuery(resultSpec)) {
         return resultSet;
      }

      resultSet.items = new ResultItem[objects.size()];

      for (int i = 0; i < objects.size(); i++) {
         final ManagedObjectReference obj = objects.get(i);

         ResultItem result = new ResultItem();
         // This is an exact class match, not instanceof. ResultObject and other subclasses must
         // not be stored as they are; ResultObject has its source object and fetched properties
         // unpacked.
         if (obj.getClass().equals(ManagedObjectReference.class)) {
            result.resourceObject = obj;
         } else if (obj instanceof ResultObject) {
            result.resourceObject = ((ResultObject)obj).getSourceObject();
            List<PropertyValue> properties = ((ResultObject)obj).getProperties();
            result.properties = SearchUtil.filterProperties(properties,
                  requestedProperties);
         } else {
            result.resourceObject = ObjectUtil.shallowCopy(obj,
                  ManagedObjectReference.class);
         }

         resultSet.items[i] = result;
      }
      return resultSet;
   }

   /**
    * Applies a property set onto a list of property values and returns a list
    * containing only the values for the specified properties.
    */
   public static PropertyValue[] filterProperties(
         List<PropertyValue> properties,
         Set<String> propertiesToKeep) {
      // When nothing was requested, control falls through to the loop, which keeps no properties.
      if (properties.isEmpty() && !propertiesToKeep.isEmpty()) {
         return null;
      }

      List<PropertyValue> filtered = new ArrayList<PropertyValue>();
      for (PropertyValue property : properties) {
         if (propertiesToKeep.contains(property.propertyName)) {
            filtered.add(property);
         }
      }
      return ArrayUtil.toArrayOrNull(filtered, PropertyValue.class);
   }

   /**
    * Filters the constraints imposed on an object related to the queried
    * object by the has-relationship operator.
    *
    * @param constraint
    *           The com.vmware.vise.data.query.RelationalConstraint, sent as a
    *           parameter to the com.vmware.vise.data.query.DataService.
    * @param relatedResourceType
    *           Optional parameter specifying the expected resource type of the
    *           related object.
    * @return The related object of the specified type or null if the both the
    *         type of the related object and the related resource type do not match
    *         the expected ones.
    */
   public static <T> T filterRelatedObject(
         RelationalConstraint constraint,
         Class<T> relatedObjectType,
         String relatedResourceType) {

      ValidationUtil.paramsNotNull(constraint, relatedObjectType);

      if (!(constraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
         _logger.error("Relation must be constrained to a specific object by an " +
               "ObjectIdentityConstraint. " +
               "The constraint on the related entity is of an invalid type " +
               constraint.constraintOnRelatedObject.getClass().getName());
         return null;
      }

      final ObjectIdentityConstraint source = (ObjectIdentityConstraint)
            constraint.constraintOnRelatedObject;

      // A null target fails isInstance, so null is returned.
      if (!relatedObjectType.isInstance(source.target)) {
         _logger.error("The related object must be of type " +
               relatedObjectType.getCanonicalName());
         return null;
      }

      // A null relatedResourceType skips the resource type check.
      if (relatedResourceType != null &&
            !relatedResourceType.equals(source.targetType)) {
         return null;
      }

      T relationShip = relatedObjectType.cast(source.target);
      return relationShip;
   }

   /**
    * Filter the objects of a given type type from an array.
    *
    * @param type
    *           the expected type
    * @param items
    *           objects to look for type
    *
    * @return a list of objects of a given type type
    */
   public static <T> List<T> getElementsOfType(Class<T> type, Object[] items) {
      ValidationUtil.paramsNotNull(type, items);

      List<T> result = new ArrayList<T>();
      for (int i = 0; i < items.length; i++) {
         if (type.isInstance(items[i])) {
            result.add(type.cast(items[i]));
         }
      }

      return result;
   }

   /**
    * Extracts the property names from a collection of Constraints.
    *
    * @param propertyConstraints
    *           A collection of PropertyConstraints.
    * @return A set of the property names from the given Constraints.
    */
   public static Set<String> getFilterProperties(
         Collection<PropertyConstraint> propertyConstraints) {

      ValidationUtil.paramsNotNull(propertyConstraints);

      if (propertyConstraints.isEmpty()) {
         return Collections.emptySet();
      }

      Set<String> result = new HashSet<String>();

      for (PropertyConstraint pc : propertyConstraints) {
         // Entries are skipped here, so a non-empty input can yield an empty set;
         // createFilteredResultSet checks for that case.
         if (StringUtil.isNullOrEmpty(pc.propertyName)) {
              _logger.warn(
                    "A property constraint contained an empty or null property name");
         } else {
            result.add(pc.propertyName);
         }
      }

      return result;
   }

   /**
    * Given a set of property names get their attributes for a set of objects.
    * If an object does not have a property with the specified name, the name of
    * this property does not appear in the ResultObject's
    * {@link ResultObject#getProperties()} collection.
    *
    * @param propertySet
    *           a property set
    * @param objects
    *           The objects for which the properties are obtained.
    * @param dataService
    * @return A list containing the object+property value associations.
    * @throws Exception
    * @throws IllegalArgumentException
    *            If the property set is empty.
    */
   public static List<ResultObject> getProperties(
         Set<String> propertySet,
         Collection<? extends ManagedObjectReference> objects,
         DataService dataService) throws Exception {
      ValidationUtil.paramsNotNull(propertySet, objects, dataService);
      // An empty property set is rejected before the empty-objects check, so it throws even when
      // there are no objects.
      if (propertySet.isEmpty()) {
         throw new IllegalArgumentException("Property set is empty");
      }

      if (objects.isEmpty()) {
         return Collections.emptyList();
      }

      final String[] properties = propertySet.toArray(new String[propertySet.size()]);

      // Values for all objects and all properties are fetched in one data service call.
      PropertyValue[] propertyValues = QueryUtil.getProperties(dataService,
            objects.toArray(), properties);

      // Associate the properties with the objects
      Map<ManagedObjectReference, ResultObject> result = new HashMap<ManagedObjectReference, ResultObject>();

      // An object that is already a ResultObject is reused, so new values are appended to the
      // properties it already holds.
      for (final ManagedObjectReference obj : objects) {
         ResultObject resultObj;
         if (obj instanceof ResultObject) {
            resultObj = (ResultObject) obj;
         } else {
            resultObj = ResultObject.newInstance(obj);
         }
         result.put(obj, resultObj);
      }

      // Each value is routed by its resourceObject. This relies on the data service returning
      // values only for the objects passed in, since the assertions run only when enabled.
      for (PropertyValue value : propertyValues) {
         assert value.resourceObject instanceof ManagedObjectReference;

         final ManagedObjectReference provider = (ManagedObjectReference) value.resourceObject;
         assert result.containsKey(provider);

         result.get(provider).add(value);
      }

      return new ArrayList<ResultObject>(result.values());
   }

   public static ExtensionUriSpec getRelatedExtensionSpec(
         RelationalConstraint constraint) {
      // Only related objects whose targetType is "VcExtension" and that are URIs are accepted.
      final URI relatedObject = filterRelatedObject(constraint, URI.class,
            "VcExtension");

      if (relatedObject == null) {
         return null;
      }

      return ExtensionUriSpec.fromDataServiceUri(relatedObject);
   }

   /**
    *
    * @param parentConstraint
    *           The parent constraint
    * @param requiredSubConstraintType
    *           Type of sub-constraints to get from the parent constraint
    * @param subConstraintTargetType
    *           The target type for the needed sub-constraints. Can be null.
    * @param allowedComposite
    *  Search for sub-constraints under all composite nodes, or
    *           just under composite nodes with this conjoiner. Can be null.
    * @param ignoreBaseCompositeConjoiner
    *           Whether the conjoiner of the base composite constraint
    *           should be considered in selecting nested composite constraints.
    * @return Set of all direct subconstraints of the parentConstraint with type
    *         requiredSubConstraintType
    */
   @SuppressWarnings("unchecked")
   public static <T> Set<T> getSubConstraints(
         Constraint parentConstraint,
         Class<T> requiredSubConstraintType,
         String subConstraintTargetType,
         Conjoiner allowedComposite,
         boolean ignoreBaseCompositeConjoiner) {
      Set<T> result = new HashSet<T>();
      return getSubConstraintsRecursively(parentConstraint, requiredSubConstraintType,
            subConstraintTargetType, allowedComposite, ignoreBaseCompositeConjoiner,
            result);
   }

   private static <T> Set<T> getSubConstraintsRecursively(
         Constraint constraint,
         Class<T> constraintType,
         String targetType,
         Conjoiner allowedComposite,
         boolean ignoreBaseCompositeConjoiner,
         Set<T> result) {

      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;

         if (composite.nestedConstraints == null) {
            return result;
         }

         // A composite with one nested constraint is descended into whatever its conjoiner is,
         // because the conjoiner has no effect on a single operand.
         if (composite.nestedConstraints.length == 1) {
            return getSubConstraintsRecursively(composite.nestedConstraints[0],
                  constraintType, targetType, allowedComposite,
                  ignoreBaseCompositeConjoiner, result);
         }

         // A null allowedComposite accepts composites with any conjoiner.
         boolean conjoinerAllowed = allowedComposite == null
               || allowedComposite.equals(composite.conjoiner);

         for (Constraint subConstraint: composite.nestedConstraints) {
            // When this node's conjoiner is not allowed, only nested composites are visited if
            // ignoreBaseCompositeConjoiner is set, and leaf constraints directly under it are
            // skipped. The flag is passed down unchanged, so it applies at every level.
            if (conjoinerAllowed ||
                  (ignoreBaseCompositeConjoiner && subConstraint instanceof CompositeConstraint)) {
               getSubConstraintsRecursively(subConstraint,
                     constraintType, targetType, allowedComposite,
                     ignoreBaseCompositeConjoiner, result);
            }
         }
      } else if (constraintType.isInstance(constraint)) {
         // The target types must match exactly, with null matching only null. For example, a
         // requested "A" matches a constraint on "A", and a requested null matches only
         // constraints whose targetType is null.
         boolean bothNull = targetType == null && constraint.targetType == null;

         if (!bothNull && (targetType == null || !targetType.equals(constraint.targetType))) {
            return result;
         }

         T resultItem = constraintType.cast(constraint);
         // Results collect in a set, so the same constraint reached twice is added once. Leaf
         // constraints of other types are ignored.
         result.add(resultItem);
      }

      return result;
   }

   /**
    * Checks if the specified {@code propertyName} is requested in 
    * the property specs of the {@code query}
    */
   public static boolean isPropertyRequested(String propertyName, QuerySpec query) {
      if (StringUtil.isNullOrEmpty(propertyName)) {
         throw new IllegalArgumentException("propertyName is null or empty");
      }
      
      if (query != null && query.resourceSpec != null
            && !ArrayUtil.isNullOrEmpty(query.resourceSpec.propertySpecs)) {
         for (PropertySpec propertySpec : query.resourceSpec.propertySpecs) {
            for (String name: propertySpec.propertyNames) {
               if (propertyName.equals(name)) {
                  return true;
               }
            }
         }
         return false;
      }
      
      return false;
   }
   
   /*
    * Checks whether the property value and the constraint meet.
    */
   public static boolean meetsConstraint(Object value,
         PropertyConstraint constraint) {

      ValidationUtil.paramsNotNull(constraint);

      // EQUALS and NOT_EQUALS accept null on either side; a null value equals a null
      // comparableValue.
      if (constraint.comparator == Comparator.EQUALS) {
         return value == constraint.comparableValue
               || (value != null && value.equals(constraint.comparableValue));
      } else if (constraint.comparator == Comparator.NOT_EQUALS) {
         return !(value == constraint.comparableValue
               || (value != null && value.equals(constraint.comparableValue)));
      }

      // Every comparator other than EQUALS and NOT_EQUALS fails on a null property value.
      if (value == null) {
         return false;
      }

      // GREATER and SMALLER apply only when both values have the same runtime class. For example,
      // Integer 5 against Long 3 falls through to the unsupported warning and returns false.
      if (value.getClass().equals(constraint.comparableValue.getClass())
            && value instanceof Comparable<?>
            && constraint.comparableValue instanceof Comparable<?>) {
         switch (constraint.comparator) {
         case GREATER:
            return ObjectUtil.compare(value, constraint.comparableValue) > 0;
         case SMALLER:
            return ObjectUtil.compare(value, constraint.comparableValue) < 0;
         default:
            break;
         }
      }

      // String comparisons are case-insensitive, because both sides are lowered with the default
      // locale.
      if (value instanceof String && constraint.comparableValue instanceof String) {
         String stringConstraint = ((String) constraint.comparableValue)
               .toLowerCase();
         String stringProperty = ((String) value).toLowerCase();
         switch (constraint.comparator) {
         case CONTAINS:
            return stringProperty.contains(stringConstraint);
         case ENDS_WITH:
            return stringProperty.endsWith(stringConstraint);
         case STARTS_WITH:
            return stringProperty.startsWith(stringConstraint);
         case MATCHES: // this ignores case sensitivity of the patterns, it is
                       // not important for search box it.
         case TEXTUALLY_MATCHES:
            // MATCHES and TEXTUALLY_MATCHES do not evaluate patterns. A lone "*" matches
            // everything, and any other string is a substring test, so "eb" matches "Web01".
            if ("*".equals(stringConstraint)) {
               return true;
            }
            return stringProperty.contains(stringConstraint);
         default:
            break;
         }
      }

      // This is also reached for a supported comparator whose operand types do not fit it, such as
      // CONTAINS on numbers.
      _logger.warn("Search constraint comparator " + constraint.comparator
            + " not supported");
      return false;
   }

   /*
    * Checks whether at least one of the property/value pairs meets at least one
    * of the constraints.
    */
   public static boolean meetsAnyConstraint(
         List<PropertyValue> properties,
         Collection<PropertyConstraint> constraints) {
      ValidationUtil.paramsNotNull(properties, constraints);

      if (constraints.isEmpty()) {
         return true;
      }

      // If a property name repeats, the last value wins.
      Map<String, Object> propertyValuesByName = new HashMap<String, Object>();
      for (PropertyValue property : properties) {
         propertyValuesByName.put(property.propertyName, property.value);
      }

      boolean constraintExists = false;

      for (PropertyConstraint constraint : constraints) {
         // Null constraints are skipped. If every constraint is null, the method returns true, as
         // it does for an empty collection.
         if (constraint == null) {
            continue;
         }

         constraintExists = true;
         // A constraint whose property is missing never matches. A property present with a null
         // value is still tested, so EQUALS null can match it.
         if (propertyValuesByName.containsKey(constraint.propertyName)
               && meetsConstraint(propertyValuesByName.get(constraint.propertyName),
                     constraint)) {
            return true;
         }
      }

      if (!constraintExists) { // no constraints
         return true;
      }

      return false;
   }

   /**
    * Unwraps property set from the nested data service objects and
    * extract plain property names.
    *
    * @param propertySet
    *           a property set
    * @return Set of the property names from the given PropertySets.
    */
   public static Set<String> propertySet(PropertySpec[] propertySet) {
      Set<String> result = new HashSet<String>();

      // The array itself must not be null. Null specs and blank names inside it are skipped.
      for (final PropertySpec propertySpec : propertySet) {
         if (propertySpec == null || ArrayUtil.isNullOrEmpty(propertySpec.propertyNames)) {
            continue;
         }
         for (String property : propertySpec.propertyNames) {
            if (!StringUtil.isNullOrEmpty(property)) {
               result.add(property);
            }
         }
      }

      return result;
   }

   public static Set<String> propertySet(QuerySpec query) {
      ValidationUtil.paramsNotNull(query);

      // A query without property specs yields an empty set rather than failing.
      if (query.resourceSpec == null || query.resourceSpec.propertySpecs == null) {
         return java.util.Collections.emptySet();
      }

      return SearchUtil.propertySet(query.resourceSpec.propertySpecs);
   }

   public static boolean queryHasOption(QuerySpec query, String name, Object value) {
      ValidationUtil.paramsNotNull(query, name);
      if (query.options == null || query.options.isEmpty()) {
         return false;
      }

      Object val = query.options.get(name);
      // An absent option and an option mapped to null both match only when the value passed in is
      // null. For example, query options {a=null} with name "a" and value null return true.
      if (val == null) {
         return value == null;
      }

      return val.equals(value);
   }

   /**
    * Returns true if there is a property constraint of the given propertyName in
    * the {@code constraints} Iterable.
    */
   public static boolean isPropertyConstrained(
         Iterable<PropertyConstraint> constraints,
         String propertyName) {
      return getPropertyConstraint(constraints, propertyName) != null;
   }

   /**
    * Returns the first PropertyConstraint found for the given propertyName in the
    * {@code constraints} Iterable. Returns null if no such PropertyConstraint
    * found.
    */
   public static PropertyConstraint getPropertyConstraint(
         Iterable<PropertyConstraint> constraints,
         String propertyName) {
      ValidationUtil.paramsNotNull(constraints, propertyName);
      for (final PropertyConstraint constraint : constraints) {
         // The first constraint for the name is returned, even if later ones exist.
         if (propertyName.equals(constraint.propertyName)) {
            return constraint;
         }
      }
      return null;
   }

   /**
    * Merges multiple result sets into one.
    *
    * @param resultSets
    * @return merged result set
    */
   public static ResultSet mergeResultSets(List<ResultSet> resultSets) {
      if (resultSets.size() == 0) {
         return ResultUtil.newEmptyResultSet();
      }
      // A single result set is returned as is: it is not copied, and a null
      // totalMatchedObjectCount is not filled in.
      if (resultSets.size() == 1) {
         return resultSets.get(0);
      }

      List<ResultItem> items = new ArrayList<ResultItem>();
      List<Exception> exceptions = null;
      int matchedObjectCount = 0;
      for (ResultSet resultSet : resultSets) {
         if (resultSet.items != null) {
            items.addAll(Arrays.asList(resultSet.items));
         }

         // A missing count is filled in from the item count. This writes into the input result
         // set.
         if (resultSet.totalMatchedObjectCount == null) {
            resultSet.totalMatchedObjectCount =
                  resultSet.items != null ? resultSet.items.length : 0;
         }
         // Counts are summed and items are concatenated in list order, with no de-duplication
         // across sets.
         matchedObjectCount += resultSet.totalMatchedObjectCount;

         if (resultSet.error != null) {
            if (exceptions == null) {
               exceptions = new ArrayList<Exception>();
            }
            exceptions.add(resultSet.error);
         }
      }

      ResultSet merged = new ResultSet();
      merged.totalMatchedObjectCount = matchedObjectCount;
      merged.items = ArrayUtil.toArray(items, ResultItem.class);
      if (exceptions != null) {
         assert !exceptions.isEmpty();
         // One error is passed through unchanged, while several are wrapped in a
         // CompositeException.
         if (exceptions.size() > 1) {
            merged.error = new CompositeException(
                  ArrayUtil.toArray(exceptions, Exception.class));
         } else {
            merged.error = exceptions.get(0);
         }
      }

      return merged;
   }

   public static void setResource(
         Collection<? extends ResourceItem> items,
         Object resource) {
      ValidationUtil.paramsNotNull(items);
      for (ResourceItem item : items) {
         // Every item is given the same resource object, and null is allowed.
         item.resourceObject = resource;
      }
   }
}
