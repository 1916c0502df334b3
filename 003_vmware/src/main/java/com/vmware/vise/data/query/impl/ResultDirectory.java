package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * It is used to collect information about the result for a query: <br/>
 * All objects provided in the result are put in a map by type.<br/>
 * All remaining properties for each type are collected.<br/>
 * All parameters for all properties asked for in PropertySpecs are collected in a map, so they can be filled in 
 * the final result.
 */
final class ResultDirectory {
   private static final Log _logger = LogFactory.getLog(ResultDirectory.class);
   /**
    * Requested properties still missing from the result, keyed by object type; a key may map to an
    * empty set.
    */
   private final Map<String, Set<String>> _remainingPropertiesByType = new HashMap<>();
   /**
    * Parameter specs keyed by the property name they apply to, not by the PropertySpec that
    * carried them.
    */
   private final Map<String, Set<ParameterSpec>> _parameters = new HashMap<>();
   /**
    * Every known object grouped by its resolved type: result objects plus, in some cases, the
    * query's target objects.
    */
   private final Map<String, Set<Object>> _objectsPerType = new HashMap<>();
   
   private final MetadataServiceRegistryInternal _metadataServiceRegistry;
   
 
   ResultDirectory(MetadataServiceRegistryInternal metadataServiceRegistry, QuerySpec query, ResultSetInfo result) {

       assert query != null && query.resourceSpec != null;
       assert result != null;
       
       _metadataServiceRegistry = metadataServiceRegistry;
       
       Map<String, List<ResultItem>> resultItemsPerType = groupResultItemsPerType(result);
       
       // This must run before computeRemainingProperties, which reads _objectsPerType both for "*"
       // specs and when deciding whether a type with no results still has missing properties.
       computeObjectsSet(query, resultItemsPerType);
       
       computeRemainingProperties(query, resultItemsPerType);
   }
   
   /**
    * A type can be present with an empty set when all its requested properties were found, so an
    * empty map is not the only false case.
    */
   boolean hasRemainingProperties() {
       if (_remainingPropertiesByType.isEmpty()) {
           return false;
       }
       
       for (Set<String> remainingProperties : _remainingPropertiesByType.values()) {
           if (remainingProperties != null && !remainingProperties.isEmpty()) {
               return true;
           }
       }
       
       return false;
   }
   
   /**
    * Get the set of remaining properties for a given type.
    * 
    * @param type
    *        the type for which to get the properties
    * 
    * @return
    *        the set of remaining properties for the given type
    */
   Set<String> getRemainingPropertiesFor(String type) {
       assert !StringUtil.isNullOrEmpty(type);
       
       Set<String> remainingPropertiesForType = _remainingPropertiesByType.get(type);
       
       if (remainingPropertiesForType == null) {
           // An unknown type gets a new empty set; a known type gets the directory's own set, so
           // changes to it change this directory.
           return new HashSet<>(0);
       }
       
       return remainingPropertiesForType;
   }
   
   
   /**
    * Return the parameters for the given full names of properties.<br/>
    * <br/>
    * Uses the parameters collected by {@link #addParameters(PropertySpec)}
    * for the original PropertySpecs.
    * 
    * @param properties
    *       the properties for which to get their parameters
    * 
    * @return
    *        the parameters for the given properties
    */
   Set<ParameterSpec> getParametersFor(Set<String> properties) {
       // Properties with no recorded parameters add nothing; the same spec reached through several
       // properties appears once.
       Set<ParameterSpec> params = new HashSet<>();
       for (String prop : properties) {
           Set<ParameterSpec> propParams = _parameters.get(prop);
           
           if (propParams != null) {
               params.addAll(propParams);
           }
       }
       return params;
   }
   

   Map<String, Set<Object>> getEnumeratedObjects() {
       // This is the live map, not a copy.
       return _objectsPerType;
   }
   
   /**
    * Collects result objects first, then decides whether to add the query's target objects as
    * well.
    */
   private void computeObjectsSet(QuerySpec query, Map<String, List<ResultItem>> resultItemsPerType) {
       boolean isEmptyResult = true;
       for (String type : resultItemsPerType.keySet()) {
           List<ResultItem> resItems = resultItemsPerType.get(type);

           for (ResultItem ri : resItems) {
               addObjectRef(_objectsPerType, ri.resourceObject);
               isEmptyResult = false;
           }
       }
       
       boolean hasQueryLimit = false;
       
       if (query.resultSpec != null) {
           Integer maxResultCount = query.resultSpec.maxResultCount;
           // max results count could be set to -1 if no limit is desired
           hasQueryLimit = (maxResultCount != null && maxResultCount >= 0);
       }
       
       // the query's target objects are added only for unlimited queries or empty results
       if (!hasQueryLimit || isEmptyResult) {
           // With a limit and a non-empty result, targets that fell outside the limit must not be
           // added as objects still awaiting properties. For example, maxResultCount 10 with 10
           // items skips them, while -1 adds them.
           Object[] targetObjects = Utils.getEnumeratedObjects(query);
           for (Object ref : targetObjects) {
               addObjectRef(_objectsPerType, ref);
           }
       }
   }

   
   /**
    * Objects whose type cannot be resolved are logged and left out of every type set.
    */
   private static void addObjectRef(Map<String, Set<Object>> objectsPerType, Object ref) {
       String type = QueryUtil.getReferenceType(ref);
       if (type == null) {
           _logger.warn(String.format("Type cannot be resolved for %1$s", ref.toString()));
           return;
       }
       Set<Object> objectSet = objectsPerType.get(type);
       if (objectSet == null) {
           objectSet = new HashSet<>();
           objectsPerType.put(type, objectSet);
       }
       
       objectSet.add(ref);
   }

   
   /**
    * Compute the remaining properties for every type of results.
    * 
    * @param query
    *        the query with the requested property specs
    * @param resultItemsPerType
    *        all result items grouped by type
    */
   private void computeRemainingProperties(QuerySpec query, Map<String, List<ResultItem>> resultItemsPerType) {
       
       List<ResultItemsByTypeInfo> typeResultInfos = getTypeResultInfos(resultItemsPerType);

       for (PropertySpec propSpec : query.resourceSpec.propertySpecs) {
           // Specs with a relation are skipped; only properties of the objects themselves are
           // tracked here.
           if (!StringUtil.isNullOrEmpty(propSpec.relation)) {
               continue;
           }
           
           if (!StringUtil.isNullOrEmpty(propSpec.type) && !propSpec.type.equals("*")) {
               addRemainingProperties(typeResultInfos, propSpec.type, propSpec);
           } else {
               // An empty type or "*" applies the spec to every enumerated type, including target
               // types that produced no result items.
               Set<String> allRequestedTypes = _objectsPerType.keySet();

               addRemainingPropertiesForAllTypes(typeResultInfos, allRequestedTypes, propSpec);
           }
           
           // Parameters are recorded for every non-relation spec, whatever its type.
           addParameters(propSpec);
       }
   }
   

   private List<ResultItemsByTypeInfo> getTypeResultInfos(Map<String, List<ResultItem>> resultItemsPerType) {
       List<ResultItemsByTypeInfo> typeResultInfos = new ArrayList<>();
       
       for (String type : resultItemsPerType.keySet()) {
           // Supertypes are looked up once per result type so a spec for a supertype also matches
           // its subtypes' results.
           String[] superTypes = _metadataServiceRegistry.getSupertypes(type);
           
           List<ResultItem> resultItems = resultItemsPerType.get(type);
           
           ResultItemsByTypeInfo typeResultInfo =
                   new ResultItemsByTypeInfo(resultItems, type, superTypes);
           
           typeResultInfos.add(typeResultInfo);
       }
       return typeResultInfos;
   }


   private void addRemainingPropertiesForAllTypes(List<ResultItemsByTypeInfo> typeResultInfos,
           Set<String> allRequestedTypes, PropertySpec propSpec) {
       // iterate over all requested types, not only over result types
       for (String type : allRequestedTypes) {
           addRemainingProperties(typeResultInfos, type, propSpec);
       }
   }
   
   private void addRemainingPropertiesByType(String type, Set<String> properties) {
       Set<String> props = _remainingPropertiesByType.get(type);
       if (props == null) {
           props = new HashSet<>();
           _remainingPropertiesByType.put(type, props);
       }
       props.addAll(properties);
   }
   
   /**
    * Store all remaining properties, i.e. requested properties of given type which 
    * were not already provided
    * @param typeResultInfos
    *        the results packaged per type
    * 
    * @param type
    *        the type of the resource
    * 
    * @param propSpec
    *        the full property spec of the requested properties
    */
   private void addRemainingProperties(List<ResultItemsByTypeInfo> typeResultInfos, String type,
           PropertySpec propSpec) {
       
       // This keeps the result groups whose own type or a supertype equals the requested type.
       List<ResultItemsByTypeInfo> filteredTypeResultInfos = 
               filterByType(type, typeResultInfos);

       if (ArrayUtil.isNullOrEmpty(filteredTypeResultInfos)) {
           // No matching results means every requested property is still missing for this type,
           // provided objects of the type are known.
           addAllRemainingProperties(type, propSpec);
           return;
       }
       
       for (ResultItemsByTypeInfo filteredTypeResultInfo : filteredTypeResultInfos) {
           List<ResultItem> resultItems = filteredTypeResultInfo.getResultItems();
           String currentType = filteredTypeResultInfo.getType();
           
           if (ArrayUtil.isNullOrEmpty(resultItems)) {
               addAllRemainingProperties(currentType, propSpec);
               continue;
           }

           // A property is missing if any single item lacks it. For example, with items A {name,
           // state} and B {name}, requesting name and state leaves {state}.
           Set<String> remainingProperties = getRemainingProperties(propSpec.propertyNames, resultItems);
           
           // This creates the map entry even when the set is empty.
           addRemainingPropertiesByType(currentType, remainingProperties);
       }
   }


   private void addAllRemainingProperties(String type, PropertySpec propSpec) {
       Set<Object> objectsForType = _objectsPerType.get(type);
       // With no enumerated objects of this type there is nothing to fill in, so no entry is
       // created.
       if (objectsForType == null || objectsForType.isEmpty()) {
           return;
       }
       
       Set<String> remainingProperties = getProperties(propSpec.propertyNames);
       addRemainingPropertiesByType(type, remainingProperties);
   }
   
   /**
    * Add the parameters of the given propertySpec, keyed by property name
    * 
    * @param propSpec
    *       the main propertySpec from the requested PropertySpecs
    */
   private void addParameters(PropertySpec propSpec) {
       if (propSpec.parameters == null) {
           return;
       }
       
       for (ParameterSpec paramSpec : propSpec.parameters) {
           Set<ParameterSpec> params = _parameters.get(paramSpec.propertyName);
           if (params == null) {
               params = new HashSet<>();
               _parameters.put(paramSpec.propertyName, params);
           }
           
           params.add(paramSpec);
       }
   }
   
   private List<ResultItemsByTypeInfo> filterByType(String type, List<ResultItemsByTypeInfo> typeResultInfos) {
       List<ResultItemsByTypeInfo> filteredTypeResultInfos = new ArrayList<>();

       for (ResultItemsByTypeInfo typeResultInfo : typeResultInfos) {
           if (typeResultInfo.ofType(type)) {
               filteredTypeResultInfos.add(typeResultInfo);
           }
       }
       return filteredTypeResultInfos;
   }
   
   /**
    * Compute the remaining properties, i.e. requested properties missing from the result items
    * 
    * @param requestedProps
    *        the requested property names, or null for all properties
    * 
    * @param resultItems
    *        the result items to check
    * 
    * @return
    *        the remaining properties
    */
   private static Set<String> getRemainingProperties(String[] requestedProps, 
           List<ResultItem> resultItems) {

       Set<String> remainingProperties = new HashSet<>();
       
       if (requestedProps == null) {
           // Null property names mean all properties were requested; "*" stands for them without
           // checking the items.
           remainingProperties.add("*");
       } else {
           for (ResultItem resultItem : resultItems) {
               for (String prop : requestedProps) {
                   PropertyValue propertyValue = ResultUtil.getPropertyValue(resultItem, prop);
                   if (propertyValue == null) {
                       remainingProperties.add(prop);
                   }
               }
           }
       }
       
       return remainingProperties;
   }
   
   private static Set<String> getProperties(String[] requestedProps) {
       Set<String> remainingProperties = new HashSet<>();
       
       if (requestedProps == null) {
           // Null property names mean all properties were requested.
           remainingProperties.add("*");
           return remainingProperties;
       }
       
       for (String prop : requestedProps) {
           remainingProperties.add(prop);
       }
       
       return remainingProperties;
   }
   
   
   private static Map<String, List<ResultItem>> groupResultItemsPerType(ResultSetInfo result) {
       // Items keep their result order within each type list.
       Map<String, List<ResultItem>> itemsPerType = new HashMap<>();
       
       for (ResultItem ri : result.getResultSet().items) {
           Object ref = ri.resourceObject;
           String type = QueryUtil.getReferenceType(ref);
           
           List<ResultItem> itemSet = itemsPerType.get(type);
           if (itemSet == null) {
               itemSet = new ArrayList<>();
               itemsPerType.put(type, itemSet);
           }
           
           itemSet.add(ri);
       }
       
       return itemsPerType;
   }
   
   
   private static class ResultItemsByTypeInfo {
       private final String _type;
       private final Set<String> _superTypes = new HashSet<>(); 
       private final List<ResultItem> _resultItems;
       
       /**
        * A null supertype array leaves only the exact type to match.
        */
       public ResultItemsByTypeInfo(List<ResultItem> resultItems, String type, String[] superTypes) {
           _resultItems = resultItems;
           _type = type;
           
           if (superTypes != null) {
               for (String superType : superTypes) {
                   _superTypes.add(superType);
               }
           }
       }
       
       public boolean ofType(String type) {
           // A null type never matches.
           if (type == null) {
               return false;
           }
           if (type.equals(_type)) {
               return true;
           }
           return _superTypes.contains(type);
       }

       public String getType() {
           return _type;
       }

       public List<ResultItem> getResultItems() {
           return _resultItems;
       }
   }
}
