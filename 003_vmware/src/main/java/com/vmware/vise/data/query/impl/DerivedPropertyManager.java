package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DerivedPropertyDataInternal;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.IdentityHashSet;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class that serves to enrich the queries with derived properties if necessary (detect those query properties which are derived and replace them 
 * with their corresponding source properties). It also reverts this process by collecting the source property values (more accurately the resource properties) 
 * per query so that they can be provided later when the value of a derived property is requested.
 */
public final class DerivedPropertyManager {

   private final static Log _logger = LogFactory.getLog(DerivedPropertyManager.class);

   private final DataServiceExtensionRegistryInternal _dataAdapterRegistry;
   private final QuerySpecBuilder _querySpecBuilder;
   private final ObjectReferenceService _objectReferenceService;
   private final SubTypeResolver _subTypeResolver;

   public DerivedPropertyManager(DataServiceExtensionRegistryInternal dataAdapterRegistry, QuerySpecBuilder querySpecBuilder, 
                                 ObjectReferenceService objectReferenceService, SubTypeResolver subTypeResolver) {
      _dataAdapterRegistry = dataAdapterRegistry;
      _querySpecBuilder = querySpecBuilder;
      _objectReferenceService = objectReferenceService;
      _subTypeResolver = subTypeResolver;
   }

   /**
    * Creates and returns QuerySpecs enriched with source properties in place of the derived properties.
    *
    * @return the result object will hold the following structure:<br>
    *       Map{
    *            QuerySpec to execute -> Pair< original input QuerySpec, OPTIONAL derived-property metadata obj for modified QuerySpec >
    *         }
    *         Input QuerySpecs that do not contain derived properties are simply included to the Map with the original
    *         QuerySpec as both key and value and no derived-property metadata.
    *         Input QuerySpecs that contain derived properties (and were hence modified) are saved to the result Map
    *         with the modified QuerySpec as key and the original QuerySpec + derived-property metadata object as value;
    *         the DerivedPropertyManager uses that metadata internally to collect the source property values from the
    *         query results.
    */
   Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> replaceDerivedWithSourcePropsInQueries(QuerySpec[] inputQueries) {
      // Null or empty input gives an empty, modifiable map.
      if (ArrayUtil.isNullOrEmpty(inputQueries)) {
         return new HashMap<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>>();
      }

      Map<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>> enrichedQuerySpecsData
            = new HashMap<QuerySpec, Pair<QuerySpec, DerivedPropertyDataInternal>>();
      Map<QuerySpec, Pair<QuerySpec, Map<String, List<String>>>> enrichedQueries = replaceDerivedWithSourceProps(inputQueries);

      for (QuerySpec inputQuery : inputQueries) {
         Pair<QuerySpec, Map<String, List<String>>> enrichedQueryData = enrichedQueries.get(inputQuery);
         if (enrichedQueryData != null) {
            // The value map starts empty. It is filled only after the query runs, in
            // collectDerivedPropertyData.
            enrichedQuerySpecsData.put(enrichedQueryData.first, new Pair<QuerySpec, DerivedPropertyDataInternal>(inputQuery,
                  new DerivedPropertyDataImpl(enrichedQueryData.second, new HashMap<>()), false));
         } else {
            // Unmodified queries map to themselves with null metadata, so every input query
            // appears in the result.
            enrichedQuerySpecsData.put(inputQuery, new Pair<QuerySpec, DerivedPropertyDataInternal>(inputQuery, null, false));
         }
      }

      return enrichedQuerySpecsData;
   }

   private void appendDerivedPropertiesForTypeAndProperties(String type, Set<String> properties, 
                                           Map<String, Pair<Set<String>, Set<String>>> derivedAndSourcePropsByType) {
      assert(derivedAndSourcePropsByType != null);

      Map<String, Set<String>> sourcePropertiesByDerivedProperty = getSourceProperties(type, properties);

      // Types with no derived properties among the requested names get no entry, so they are never
      // rewritten.
      if (sourcePropertiesByDerivedProperty.isEmpty()) {
         return;
      }

      // The pair holds the derived names to strip and the union of all their source names to add.
      Set<String> derivedProperties = new HashSet<String>(sourcePropertiesByDerivedProperty.keySet());
      Set<String> sourceProperties = mergeSourceProperties(sourcePropertiesByDerivedProperty);
      Pair<Set<String>, Set<String>> existing = derivedAndSourcePropsByType.get(type);
      if (existing != null) {
         derivedProperties.addAll(existing.first);
         sourceProperties.addAll(existing.second);
      }
      derivedAndSourcePropsByType.put(
            type, new Pair<Set<String>, Set<String>>(derivedProperties, sourceProperties, true));
   }

   /**
    * Returns a map with data for QuerySpecs that should have their PropertyNames curtailed from derived properties, replaced 
    * with their necessary source properties and enriched with type,property relations for the derived properties. 
    * If a QuerySpec does not have derived properties it is not included in the map.
    * 
    * <br> The result object will hold the following structure:
    * Map{
    *    original QuerySpec -> Pair< modified-with-source-properties QuerySpec, metadata obj for modified QuerySpec >
    * }
    * The metadata is a Map {type -> List{sourcePropertiesPerType}} construct.
    */
   private Map<QuerySpec, Pair<QuerySpec, Map<String, List<String>>>> replaceDerivedWithSourceProps(QuerySpec[] inputQueries) {

      // build result
      Map<QuerySpec, Pair<QuerySpec, Map<String, List<String>>>> enrichedQuerySpecs = new HashMap<QuerySpec, Pair<QuerySpec, Map<String, List<String>>>>();
      for (QuerySpec inputQuery : inputQueries) {
         Map<String, List<String>> sourcePropertiesByType = new HashMap<String, List<String>>();

         QuerySpec enrichedQuery = replaceDerivedWithSourceProps(inputQuery, sourcePropertiesByType);

         if (enrichedQuery != null) {
            enrichedQuerySpecs.put(inputQuery, new Pair<QuerySpec, Map<String, List<String>>>(enrichedQuery, sourcePropertiesByType, true));
         }
      }

      return enrichedQuerySpecs;
   }

   /**
   * @param sourcePropertiesByType This will hold the map of types and their properties. It should be a non-null and 
   *                               empty map when a client calls this method. 
   */
   private QuerySpec replaceDerivedWithSourceProps(QuerySpec querySpec,
         Map<String, List<String>> sourcePropertiesByType) {
      assert(querySpec != null);
      assert(sourcePropertiesByType != null);

      Map<String, Pair<Set<String>, Set<String>>> derivedSourceProperties = getSourceProperties(querySpec);

      if (derivedSourceProperties != null && !derivedSourceProperties.isEmpty()) {

         QuerySpec enrichedQuery = querySpec;
         boolean enriched = false;

         // Each type's rewrite is applied to the query produced for the previous type. Specs
         // rewritten for one type therefore carry over into the next step.
         for (String type : derivedSourceProperties.keySet()) {
            Pair<Set<String>, Set<String>> derivedSourcePropertiesPair = derivedSourceProperties.get(type);
            QuerySpec enrichedInnerQuery = replaceDerivedWithSourcePropsForType(
                                                enrichedQuery, type, derivedSourcePropertiesPair.first, derivedSourcePropertiesPair.second);
            if (enrichedInnerQuery != null) {
               enrichedQuery = enrichedInnerQuery;
               // Metadata records the source names per type. Later they select which result
               // property values to keep.
               sourcePropertiesByType.put(type, new ArrayList<String>(derivedSourcePropertiesPair.second));
               enriched = true;
            } else {
               // Enrichment is all-or-nothing per query. If any type cannot be rewritten, the
               // whole query stays unmodified. Entries already written to sourcePropertiesByType
               // for earlier types are dropped, because the caller ignores them when null is
               // returned.
               enriched = false;
               break;
            }
         }
         if (enriched) {
            return enrichedQuery;
         }
      }

      return null;
   }

   /**
    * @return map with type as a key and Pair as a value
    *   Pair<derived properties, source properties>
    */
   private Map<String, Pair<Set<String>, Set<String>>> getSourceProperties(QuerySpec querySpec) {
   
      if (querySpec == null) {
         return null;
      }

      Map<String, Set<String>> queryProperties 
            = _querySpecBuilder.getQueryProperties(querySpec, true);

      if (queryProperties == null
            || queryProperties.size() == 0) {
         return null;
      }

      Map<String, Pair<Set<String>, Set<String>>> derivedAndSourcePropsByType = new HashMap<>();
      Set<String> targetTypes = queryProperties.keySet();

      // "*" is handled after the loop because its properties must be checked against every type
      // with derived property providers, not one named type.
      for (String targetType : targetTypes) {
         //skip '*' type here and process it after all properties are resolved for all of the types
         if ("*".equals(targetType)) {
            continue;
         }

         Set<String> properties = queryProperties.get(targetType);

         appendDerivedPropertiesForTypeAndProperties(targetType, properties, derivedAndSourcePropsByType);

         // append derived properties for subTypes
         Set<String> subTypes = _subTypeResolver.getSubTypes(targetType);
         if (subTypes != null && !subTypes.isEmpty()) {
            for (String subType : subTypes) {
               // A subtype listed in the query is handled by its own iteration with its own
               // property set. Otherwise it would receive the parent's properties a second time.
               if (targetTypes.contains(subType)) {
                  // if resource type is explicitly specified in query, avoid adding it twice
                  continue;
               }
               // Subtypes are checked against the parent's requested properties, so derived
               // properties declared only on a subtype are still found.
               appendDerivedPropertiesForTypeAndProperties(subType, properties, derivedAndSourcePropsByType);
            }
         }
      }

      Set<String> typelessProperties = queryProperties.get("*");

      if (null != typelessProperties && !typelessProperties.isEmpty()) {
         // typeless properties are checked against every type that has derived property providers
         Set<String> allRegisteredTypes = _dataAdapterRegistry.getDerivedPropertyProvidersRegisteredTypes();

         for (String registeredType : allRegisteredTypes) {
            appendDerivedPropertiesForTypeAndProperties(registeredType, typelessProperties, derivedAndSourcePropsByType);
         }
      }

      // Null rather than an empty map, so the caller treats the query as having no derived
      // properties.
      if (derivedAndSourcePropsByType.size() == 0) {
         return null;
      }

      return derivedAndSourcePropsByType;
   }

   private QuerySpec replaceDerivedWithSourcePropsForType(
         QuerySpec querySpec, String type, 
         Set<String> derivedProperties, Set<String> sourceProperties) {

      assert(querySpec != null);
      assert(type != null);
      
      // Without derived names to remove or source names to add, no rewrite is possible. Null here
      // aborts enrichment of the whole query.
      if (CollectionUtil.isNullOrEmpty(sourceProperties) || CollectionUtil.isNullOrEmpty(derivedProperties)) {
         return null;
      }
      
      try {
         Set<String> allDerivedProperties = new HashSet<String>(derivedProperties);

         for (String derivedProperty : derivedProperties) {
            // Formatted variants of derived names are removed as well. With derived "d" and
            // sources "a", "b", a spec of type T with names ["x", "d", "d.@formatted"] becomes
            // ["x", "a", "b"].
            allDerivedProperties.add(derivedProperty + ".@formatted");
         }

         List<PropertySpec> enrichedPropertySpecs = new ArrayList<PropertySpec>();
   
         boolean typeFound = false;
         boolean enriched = false;
         PropertySpec[] propertySpecs = querySpec.resourceSpec.propertySpecs;
         if (propertySpecs != null) {
            for (PropertySpec propertySpec : propertySpecs) {
               if (propertySpec != null) {
                  PropertySpec enrichedPropertySpec = replaceDerivedWithSourceProps(
                                                         propertySpec, type, allDerivedProperties, sourceProperties);
                  if (enrichedPropertySpec != null) {
                     // Only a spec whose own type equals the target counts as found. A typeless
                     // spec loses its derived names but gains no source names.
                     typeFound = typeFound || type.equals(enrichedPropertySpec.type);
                     enriched = true;
                  } else {
                     enrichedPropertySpec = propertySpec;
                  }
   
                  enrichedPropertySpecs.add(enrichedPropertySpec);
               }
            }
         }
         
         // This spec is needed when no spec names the type explicitly. Without it the source
         // values would never be fetched. For example, typeless ["d", "y"] becomes ["y"], and a
         // new spec {T: ["a", "b"]} is appended.
         if (!typeFound) {
            PropertySpec extraPropertySpec = new PropertySpec();
            extraPropertySpec.type = type;
            extraPropertySpec.propertyNames = sourceProperties.toArray(
                  new String[sourceProperties.size()]);
            enrichedPropertySpecs.add(extraPropertySpec);
            enriched = true;
         }
   
         if (!enriched) {
            //nothing to enrich;
            return null;
         }
   
         QuerySpec enrichedQuerySpec = querySpec.clone();
         // The new array is assigned on the clone, not on the input query. The input query is
         // still returned to callers as the original.
         enrichedQuerySpec.resourceSpec.propertySpecs 
            = enrichedPropertySpecs.toArray(new PropertySpec[enrichedPropertySpecs.size()]);
   
         return enrichedQuerySpec;
      } catch (CloneNotSupportedException cnse) {
         _logger.warn("Error has occurred while enriching QuerySpec: " + querySpec);
         // A failed clone yields null. The caller then leaves the whole query unmodified.
         return null;
      }
   }

   private PropertySpec replaceDerivedWithSourceProps(PropertySpec propertySpec, String type, 
                                                      Set<String> derivedProperties, Set<String> sourceProperties) 
                                                            throws CloneNotSupportedException {
      assert(propertySpec != null);

      if (!canRepalceDerivedProperty(propertySpec, type)) {
         return null;
      }

      PropertySpec enrichedPropertySpec = propertySpec.clone();

      // The LinkedHashSet keeps the original name order and drops duplicates. A source name
      // already requested keeps its first position.
      Set<String> enrichedPropertyNames = new LinkedHashSet<String>();
      enrichedPropertyNames.addAll(Arrays.asList(propertySpec.propertyNames));
      enrichedPropertyNames.removeAll(derivedProperties);

      // Source names are added only when the spec names the type exactly. Adding them to a
      // typeless spec would request them from every type.
      if (propertySpec.type != null) {
         //We can definitely add source property names only if we know
         //the exact type which they refer to
         enrichedPropertyNames.addAll(sourceProperties);
      }

      enrichedPropertySpec.propertyNames = enrichedPropertyNames.toArray(new String[enrichedPropertyNames.size()]);
      return enrichedPropertySpec;
   }

   /**
    * Collects the source property values, <b>from the query results proper</b> (e.g. result items), per query, for those queries which have 
    * been determined to have Derived properties.   
    */
   void collectDerivedPropertyData(Map<QuerySpec, ResultSetInfo> resultsPerQuery,
                              Map<QuerySpec, DerivedPropertyDataInternal> derivedPropertyDataPerQuery) {

      if (resultsPerQuery == null
            || resultsPerQuery.isEmpty()
            || derivedPropertyDataPerQuery == null
            || derivedPropertyDataPerQuery.isEmpty()) {
         return;
      }

      for (QuerySpec query : resultsPerQuery.keySet()) {
         DerivedPropertyDataInternal derivedPropertyData = derivedPropertyDataPerQuery.get(query);
         // Only queries rewritten here have metadata. Results of other queries are ignored.
         if (derivedPropertyData == null) {
            // means that this query is not the one that has been created by the DerivedPropertyManager
            continue;
         }
         ResultSetInfo result = resultsPerQuery.get(query);
         if (result == null || result.getResultSet() == null) {
            continue;
         }

         collectSourcePropertyValues(result, derivedPropertyData);
      }
   }

   private void collectSourcePropertyValues(ResultSetInfo result, DerivedPropertyDataInternal derivedPropertyData) {

      Map<Object, Map<String, Object>> sourcePropertyValuesPerObject = getSourcePropertyValues(
                                                                           result, derivedPropertyData.getSourcePropertyNamesByType());
      derivedPropertyData.addSourcePropertyValuesByObject(sourcePropertyValuesPerObject);
      
   }

   private Map<Object, Map<String, Object>> getSourcePropertyValues(final ResultSetInfo queryResult, final Map<String, List<String>> sourcePropertyNames) {

      ResultItem[] queryResultItems = queryResult.getResultSet().items;

      if (ArrayUtil.isNullOrEmpty(queryResultItems)) {
         return new HashMap<Object, Map<String, Object>>();
      }

      Map<Object, Map<String, Object>> sourcePropertyValues = new HashMap<Object, Map<String, Object>>();
      //Obtain source property values from each result item
      for (ResultItem queryResultItem : queryResultItems) {
         Object queryResourceObject = queryResultItem.resourceObject;
         // Values are matched by the object's resolved type. If that type has no entry in the
         // metadata, nothing is collected for the object.
         String queryResourceType = _objectReferenceService.getResourceObjectType(queryResourceObject);
         List<String> sourceProperties = sourcePropertyNames.get(queryResourceType);
         PropertyValue[] queryPropertyValues = queryResultItem.properties;
         // Several result items for the same object are merged into one map. A later item
         // overwrites an earlier value of the same property.
         Map<String, Object> sourcePropertyValuesPerObject = sourcePropertyValues.get(queryResourceObject);
         if (sourcePropertyValuesPerObject == null) {
            sourcePropertyValuesPerObject = new HashMap<String, Object>();
         }

         // An object with no matching source names or no values still gets an entry, possibly
         // empty, so every returned object is present in the result.
         if (ArrayUtil.isNullOrEmpty(sourceProperties) 
               || ArrayUtil.isNullOrEmpty(queryPropertyValues)) {
            sourcePropertyValues.put(queryResourceObject, sourcePropertyValuesPerObject);
            continue;
         }
         
         for (PropertyValue queryPropertyValue : queryPropertyValues) {
            // Null property values and properties that are not source properties of the object's
            // type are skipped.
            if (queryPropertyValue != null 
                  && sourceProperties.contains(queryPropertyValue.propertyName)) {
               sourcePropertyValuesPerObject.put(queryPropertyValue.propertyName, queryPropertyValue.value);
            }
         }

         sourcePropertyValues.put(queryResourceObject, sourcePropertyValuesPerObject);
      }

      return sourcePropertyValues;
   }
   
   final private Map<String, Set<String>> getSourceProperties(String type, Set<String> requestProperties) {
      
      Collection<PropertyProviderInfo> propertyProviders = _dataAdapterRegistry.getDerivedPropertyProviders(type, requestProperties);

      if (propertyProviders.isEmpty()) {
         return new HashMap<String, Set<String>>(0);
      }
      // Several provider infos can share one adapter. The identity set makes each adapter's type
      // infos be read only once.
      Set<PropertyProviderAdapter> set = new IdentityHashSet<PropertyProviderAdapter>();
      for (PropertyProviderInfo providerInfo : propertyProviders) {
         set.add(providerInfo.propertyProvider);
      }
      return getSourcePropertiesFromPropertyAdapters(set, type, requestProperties);

   }

   final private Map<String, Set<String>> getSourcePropertiesFromPropertyAdapters(Set<PropertyProviderAdapter> propertyProviderAdapters, String type, Set<String> requestProperties) {
      //derived property to source properties

      if (requestProperties == null
            || requestProperties.size() == 0) {
         return new HashMap<String, Set<String>>();
      }
      Map<String, Set<String>> sourceProperties = new HashMap<String, Set<String>>();
      for (PropertyProviderAdapter propertyProviderAdapter : propertyProviderAdapters) {
         TypeInfo[] registeredTypes = _dataAdapterRegistry.getProvidedTypeInfos(propertyProviderAdapter);
         if (ArrayUtil.isNullOrEmpty(registeredTypes)) {
            continue;
         }
         for (TypeInfo typeInfo : registeredTypes) {
            // Only the type info for exactly this type is used. A provider registered for several
            // types contributes only the matching one.
            if (!type.equals(typeInfo.type)) {
               // this property adapter does not provide info for the
               // requested type
               continue;
            }
            if (typeInfo.derivedProperties != null) {
               for (DerivedPropertyInfo derivedPropertyInfo : typeInfo.derivedProperties) {
                  if (requestProperties.contains(derivedPropertyInfo.propertyName)) {
                     // When several providers declare the same derived property, their source
                     // names are merged into one set.
                     Set<String> srcProperties = sourceProperties.get(derivedPropertyInfo.propertyName);
                     if (srcProperties == null) {
                        srcProperties = new HashSet<String>();
                        sourceProperties.put(derivedPropertyInfo.propertyName, srcProperties);
                     }
                     for (String srcProperty : derivedPropertyInfo.sourcePropertyNames) {
                        srcProperties.add(srcProperty);
                     }
                  }
               }
            }
         }
      }
      return sourceProperties;
   }

   final private Set<String> mergeSourceProperties(Map<String, Set<String>> sourcePropertiesMap) {
      Set<String> mergedSourceProperties = new HashSet<String>();

      for (Set<String> sourceProperty : sourcePropertiesMap.values()) {
         mergedSourceProperties.addAll(sourceProperty);
      }

      return mergedSourceProperties;
   }

   private boolean canRepalceDerivedProperty(PropertySpec propertySpec, String type) {
      // Specs that follow a relation are never rewritten. Neither are specs for another type or
      // specs with no property names. A null type matches any target type.
      return StringUtil.isNullOrEmpty(propertySpec.relation) &&
                  (propertySpec.type == null || type.equals(propertySpec.type)) &&
                        !ArrayUtil.isNullOrEmpty(propertySpec.propertyNames);
   }
}
