/*
 * Merges the per-provider results of each query into one ResultSet per query. mergeResultsPerQuery
 * calls mergeResults for each query. mergeResults groups result items by the uid of their resource
 * object, sums match counts, unions facets and flattens errors. It then builds one item per
 * object, with the lowest generation numbers and with merged properties ordered by the query's
 * primary property specs. Sorted and paged flags come from the source only when one source
 * introduced every object; PropertyValueComparator keeps related-object properties ordered by
 * name, then uid.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.FacetItemComparator;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for aggregating/merging results
 */
final class ResultsMerger {
   private static final Logger _logger = LoggerFactory
         .getLogger(ResultsMerger.class);
   private final MetadataServiceRegistryInternal _metadataServiceRegistry;
   private final ObjectReferenceService _objectReferenceService;
   
   /**
    * This property comparator is used to order the list of PropertyValues organized
    * by propName and then by the uid of the PropertyValue
    */
   private final Comparator<PropertyValue> _propertyValueComparator;
   
   /**
    * The comparator gets the same reference service that mergeResults uses for grouping, so its
    * uid ordering matches the uids used as merge keys.
    */
   public ResultsMerger(MetadataServiceRegistryInternal metadataServiceRegistry,
         ObjectReferenceService objectReferenceService){
      
      _metadataServiceRegistry = metadataServiceRegistry;
      _objectReferenceService = objectReferenceService;
      _propertyValueComparator = 
            new PropertyValueComparator(_objectReferenceService);
   }
   
   /**
    * merge all results for all requested queries
    * 
    * @param results
    *        results to merge
    *        
    * @return
    *        merged results
    */
   Map<QuerySpec, ResultSetInfo> mergeResultsPerQuery(Map<QuerySpec,
         List<ResultSetInfo>> results){
      
      // A null input map yields null, not an empty map.
      if(results==null){
         return null;
      }
      // Keyed by reference identity, so two equal but distinct QuerySpec instances stay as
      // separate entries, each with its own merged result.
      Map<QuerySpec, ResultSetInfo> aggregatedResults = 
            new IdentityHashMap<QuerySpec, ResultSetInfo>();
      
      for(QuerySpec query:results.keySet()){
         List<ResultSetInfo> queryResults = results.get(query);
         ResultSetInfo result = mergeResults(query, queryResults);
         aggregatedResults.put(query, result);
      }
      
      
      return aggregatedResults;
   }
   
   ResultSetInfo mergeResults(QuerySpec querySpec, List<ResultSetInfo> results){
      // Null or empty input gives an empty ResultSetInfo; no query details are copied into it.
      if (results == null || results.size() == 0) {
         return ResultSetInfo.newEmptyResultSetInfo();
      }

      // Insertion order by uid keeps merged items in the order each object first appears across
      // the results.
      Map<String, List<ResultItem>> objResultMap =
            new LinkedHashMap<String, List<ResultItem>>();
      int totalMatchedObjectCount = 0;
      List<Exception> faults = new ArrayList<Exception>();
      // Holds only the result sets that first introduced some object; isSorted and isPaged inspect
      // this set.
      Set<ResultSetInfo> objectSources = new HashSet<ResultSetInfo>();
      
      Map<PropertySpec, Set<FacetValue>> facetsByPropSpec = 
            new LinkedHashMap<PropertySpec, Set<FacetValue>>();
      
      
      for (ResultSetInfo resultInfo : results) {
         // Null entries in the list are skipped without error.
         if (null == resultInfo) {
            continue;
         }
         
         ResultSet result = resultInfo.getResultSet();
         
         if (null != result.error) {
            addException(result.error, faults);
         }
         
         addToFacetsByPropSpec(facetsByPropSpec, result.facets);
         // A missing count is filled in on the input ResultSet itself, with its item count (or 0
         // when items is null). For example, a source with 3 items and a null count contributes 3.
         if (null == result.totalMatchedObjectCount) {
            result.totalMatchedObjectCount = result.items == null ? 0 : result.items.length;
         }
         // Counts are summed as reported, so an object returned by two sources is counted once per
         // source.
         totalMatchedObjectCount += result.totalMatchedObjectCount;

         if (result.items == null) {
            continue;
         }
         // ResultItems for the same object coming from different results
         // are merged in one hash map
         for (ResultItem ri : result.items) {
            // Items whose resource objects share a uid are collected under one key and later
            // merged into a single item.
            String moKey = _objectReferenceService.getUid(ri.resourceObject);
            
            List<ResultItem> resultItems = objResultMap.get(moKey);
            
            if (resultItems == null) {
               resultItems = new ArrayList<ResultItem>();
               objResultMap.put(moKey, resultItems);
               // A source is recorded only when it adds a new uid; sources that only add to
               // existing objects do not affect the sorted or paged flags.
               objectSources.add(resultInfo);
               
            }
            resultItems.add(ri);           
         }
      }
      
      ResultSet resultSet = new ResultSet();
      resultSet.totalMatchedObjectCount = totalMatchedObjectCount;
      resultSet.queryName = querySpec.name;
      
      // Facet values from all sources are unioned per PropertySpec, and each facet's values are
      // then sorted with FacetItemComparator.
      List<FacetInfo> aggregatedFacets = getAggregatedFacets(facetsByPropSpec);
      
      for (FacetInfo facet : aggregatedFacets) {
         Arrays.sort(facet.facetValues, new FacetItemComparator());
      }
      resultSet.facets = aggregatedFacets.toArray(new FacetInfo[0]);
      
      if (faults.size() > 0) {
         // One fault is kept as is; several faults are wrapped in a CompositeException. Nested
         // composites have already been flattened by addException.
         resultSet.error = faults.size() > 1 ? new CompositeException(faults) : faults.get(0);
      }
      
      // Computed once per query and shared by every merged item to order its primary properties.
      Set<String> primaryPropertyOrder = getPrimaryPropertyOrder(querySpec.resourceSpec.propertySpecs);
      
      List<ResultItem> aggregatedResults = new ArrayList<ResultItem>();
      for (String key : objResultMap.keySet()) {
         List<ResultItem> individualResults = objResultMap.get(key);
         
         if (individualResults == null || individualResults.size() == 0) {
            continue;
         }
         
         // The first item's resource object stands for the merged object, since all items under
         // the key have the same uid.
         ResultItem result = individualResults.get(0);

         Object ref = result.resourceObject;
         ResultItem ri = new ResultItem();
         ri.resourceObject = ref;
         ri.currentGenerations = getLowestGeneration(individualResults);
         ri.properties = mergeProperties(individualResults, primaryPropertyOrder);
         
         aggregatedResults.add(ri);
      }
      resultSet.items = aggregatedResults.toArray(new ResultItem[0]);

      // For example, if one source introduced every object, its own sorted and paged flags pass
      // through; if two sources each introduced objects, both flags are false.
      boolean resultSorted = isSorted(objectSources);
      boolean resultPaged = isPaged(objectSources);
      
      ResultSetInfo resultSetInfo =
            ResultSetInfo.getResultSetInfo(resultSet, resultSorted, resultPaged);
      return resultSetInfo;
   }
   
   private Set<String> getPrimaryPropertyOrder(PropertySpec[] propertySpecs) {
      Set<String> propertyOrder = new LinkedHashSet<>();
      
      for (PropertySpec ps : propertySpecs) {
         // Specs with a relation describe related objects, so only their primary siblings define
         // the order.
         if (!StringUtil.isNullOrEmpty(ps.relation)) {
            // consider only primary properties
            continue;
         }
         
         for (String property : ps.propertyNames) {
            // Names are stored without a trailing ".@formatted", so a formatted request is ordered
            // under the plain property name.
            property = Utils.stripIfEndsWith(property, ".@formatted");
            // The linked set keeps the first position of a name and ignores later duplicates.
            propertyOrder.add(property);
         }
      }
      
      return propertyOrder;
   }

   private List<FacetInfo> getAggregatedFacets(Map<PropertySpec, Set<FacetValue>> facetsByPropSpec) {
      List<FacetInfo> facets = new ArrayList<FacetInfo>();

      for (Map.Entry<PropertySpec, Set<FacetValue>> entry : facetsByPropSpec.entrySet()) {
         FacetInfo facet = new FacetInfo();
         
         facet.propSpec = entry.getKey();
         facet.facetValues = entry.getValue().toArray(new FacetValue[0]);
         
         facets.add(facet);
      }
      
      return facets;
   }

   private void addToFacetsByPropSpec(Map<PropertySpec, Set<FacetValue>> facetsByPropSpec, FacetInfo[] facets) {
      if (facets == null) {
         return;
      }
      
      for (FacetInfo facet : facets) {
         // Grouping relies on PropertySpec equality; the HashSet drops duplicate facet values
         // reported by several sources.
         if (facetsByPropSpec.containsKey(facet.propSpec)) {
            facetsByPropSpec.get(facet.propSpec).addAll(Arrays.asList(facet.facetValues));
         } else {
            facetsByPropSpec.put(facet.propSpec, new HashSet<FacetValue>(Arrays.asList(facet.facetValues)));
         }
      }
   }
   
   private boolean isSorted(Collection<ResultSetInfo> objectSources) {
      assert objectSources != null;
      
      // No contributing source (no items at all) counts as sorted.
      if (objectSources.isEmpty()) {
         return true;
      }
      
      // Items from several sources are interleaved in first-appearance order, so no single
      // source's sort order holds.
      if (objectSources.size() > 1) {
         return false;
      }
      
      ResultSetInfo resultSetInfo = objectSources.iterator().next();
      boolean isSorted = resultSetInfo.isSorted();
      return isSorted;
}

   private boolean isPaged(Collection<ResultSetInfo> objectSources) {
      assert objectSources != null;
      
      // Same rule as isSorted: empty means paged, several sources mean not paged, and one source
      // passes its own flag through.
      if (objectSources.isEmpty()) {
         return true;
      }
      
      if (objectSources.size() > 1) {
         return false;
      }
      
      ResultSetInfo resultSetInfo = objectSources.iterator().next();
      boolean isPaged = resultSetInfo.isPaged();
      return isPaged;
   }

   private void addException(Exception mf, List<Exception> faults) {
      // Composite faults are unpacked recursively, so the final list holds only leaf exceptions.
      if (mf instanceof CompositeException) {
         for (Exception f : ((CompositeException)mf).getExceptions()) {
            addException(f, faults);
         }
         return;
      }
      
      faults.add(mf);
   }

   /**
    * Return the PropertyValues from all merged results, ordered as by
    * {@link #getOrderedProperties(Set, Map, List)}.
    * 
    * 
    * @param resultItems
    *         list of result items
    * @param primaryPropertyOrder
    *         the primary order of property names
    * 
    * @return
    *         the array of merged PropertyValues
    */
   private PropertyValue[] mergeProperties(List<ResultItem> resultItems, 
            Set<String> primaryPropertyOrder) {
      if (resultItems == null || resultItems.isEmpty()) {
         return null;
      }

      // The first item's resource object becomes the primary provider that every property value is
      // compared against.
      Object resourceProvider = null;
      
      Map<String, PropertyValue> primaryProviderProperties = 
            new HashMap<String, PropertyValue>();
      
      List<PropertyValue> relatedProviderProperties = null;
      
      for (ResultItem ri : resultItems) {
         if (resourceProvider == null) {
            resourceProvider = ri.resourceObject;
         }
         // Checks that all items describe the same object by uid; it is skipped when the first
         // object has no uid.
         assert _objectReferenceService.getUid(resourceProvider) 
                  == null
               || _objectReferenceService.getUid(resourceProvider).equals(
                     _objectReferenceService.getUid(ri.resourceObject));
         
        if (ri.properties == null) {
           continue;
        }
        
        for (PropertyValue propertyValue : ri.properties) {
           if (propertyValue == null) {
              continue;
           }

           Object valueProvider = propertyValue.resourceObject;
           String propertyName = propertyValue.propertyName;
            
           // A value with no resourceObject, or one from the primary object, is primary (and
           // carries that object); only the first value per name is kept.
           if (valueProvider == null || valueProvider.equals(resourceProvider)) {
              // The value is changed in place so that a primary value with no object carries the
              // merged item's object.
              propertyValue.resourceObject = resourceProvider;
              PropertyValue foundPropertyValue = primaryProviderProperties
                  .get(propertyName);
              
              // The first value per name wins; a later, different value is only reported in debug
              // logging.
              if (foundPropertyValue == null) {
                 primaryProviderProperties.put(propertyName, propertyValue);
              } else if (_logger.isDebugEnabled() && 
                    !foundPropertyValue.equals(propertyValue)) {
                 
                 _logger.debug(
                       "Property '{}' for resource '{}' was already provided" 
                       + " with value '{}' and the new value '{}' will be ignored.",
                     new Object[]{propertyName, resourceProvider, foundPropertyValue, propertyValue});
              }

              continue;
           }
           
           // The related list stays sorted by name and uid, which lets binarySearch find
           // duplicates and insertion points.
           if (relatedProviderProperties == null) {
              relatedProviderProperties = new ArrayList<PropertyValue>();
              relatedProviderProperties.add(propertyValue);
              continue;
           }
           
           int index = Collections.binarySearch(relatedProviderProperties, 
                 propertyValue, _propertyValueComparator);
           
           // A non-negative index means a value with the same name and uid is already present, so
           // the new one is dropped. For a negative index, e.g. -3, the insertion point is 2.
           if (index < 0) {
              int insertionPoint = -(index + 1);
              
              // if the insertion point is at the end, so just put it at the end
              if (insertionPoint >= relatedProviderProperties.size()) {
                 relatedProviderProperties.add(propertyValue);
              } else {
                 relatedProviderProperties.add(insertionPoint, propertyValue);
              }
           }
        }
      }
      
      return getOrderedProperties(
            primaryPropertyOrder, primaryProviderProperties, relatedProviderProperties);
   }
   
   /**
    * Return the array of PropertyValues from all merged results: the related provider
    * properties first, then the primary provider properties in primaryPropertyOrder.
    * 
    * 
    * @param primaryPropertyOrder
    *         the ordered set with the definition of the order in which the
    *         primary properties should be sorted
    * @param primaryProviderProperties
    *         the map of merged property values for the primary resource provider,
    *         keyed by property name
    * @param relatedProviderProperties
    *         the list of merged property values for the related resource providers
    * @return
    *         ordered array of PropertyValues
    */
   private PropertyValue[] getOrderedProperties(Set<String> primaryPropertyOrder, 
         Map<String, PropertyValue> primaryProviderProperties,
         List<PropertyValue> relatedProviderProperties) {

      // Related values come first, in comparator order, followed by primary values in the
      // requested order. A primary property whose name is not in primaryPropertyOrder is left out,
      // e.g. order {name, state} with values name, state and extra yields only name and state.
      List<PropertyValue> values = new ArrayList<PropertyValue>();
      if (relatedProviderProperties != null) {
         for (PropertyValue propertyValue : relatedProviderProperties) {
            values.add(propertyValue);
         }
      }
      
      for (String property : primaryPropertyOrder) {
         PropertyValue propertyValue = primaryProviderProperties.get(property);
         if (propertyValue != null) {
            values.add(propertyValue);
         }
      }

      PropertyValue[] result = new PropertyValue[values.size()];
      return values.toArray(result);
   }

   /*
    * Responsible for picking up the LOWEST generation for given object from
    * (possibly) different results.
    */
   private IdentifiableGenerationNumber[] getLowestGeneration(List<ResultItem> resultItems) {
      if (resultItems == null || resultItems.isEmpty()) {
         return null;
      }
      
      // Maps each generation key to the smallest value seen across the items. For example, {a:5,
      // b:2} and {a:3} give a:3 and b:2.
      Hashtable<String, Long> ht = new Hashtable<String, Long>();
      
      for (ResultItem ri : resultItems) {
         if (ri.currentGenerations == null) {
            continue;
         }
         
         for (int i = 0; i < ri.currentGenerations.length; i++) {
            // Entries with a null key are ignored, so they never reach the output.
            if (ri.currentGenerations[i].key != null) {
               Long currValue = ht.get(ri.currentGenerations[i].key);
               
               if (currValue == null
                     || (currValue != null && ri.currentGenerations[i].value < currValue)) {
                  ht.put(ri.currentGenerations[i].key,
                        ri.currentGenerations[i].value);
               }
            }
         }
      }
      IdentifiableGenerationNumber[] genNum =
            new IdentifiableGenerationNumber[ht.size()];
      int counter = 0;
      
      // The output order follows Hashtable iteration, not the order of the inputs.
      for (Iterator<Map.Entry<String, Long>> it = ht.entrySet().iterator(); it.hasNext();) {
         Map.Entry<String, Long> pairs = it.next();
         genNum[counter] =
               IdentifiableGenerationNumber.newInstance((String) pairs.getKey(),
                     (Long) pairs.getValue());
         counter++;
      }
      
      return genNum;
   }
   
   /**
    * Exception type of ResultsMerger. 
    */
   public class ResultsMergerException extends RuntimeException {
      private static final long serialVersionUID = 1L;
      
      public ResultsMergerException(String msg, Throwable cause) {
         super(msg, cause);
      }
      
      public ResultsMergerException(String msg) {
         super(msg);         
      }
   }
   
   /**
    * Compare the two PropertyValue with "propertyName" being the first
    * order compare criterion and the uid of the PropertyValue (if present) being second.
    */
   private class PropertyValueComparator implements Comparator<PropertyValue> {
      
      private final ObjectReferenceService _objectReferenceService;
      
      public PropertyValueComparator(ObjectReferenceService objectReferenceService) {
         _objectReferenceService = objectReferenceService;
      }

      @Override
      public int compare(PropertyValue pv1, PropertyValue pv2) {
         // Compares by property name first; uids decide only between values with the same name.
         int result = pv1.propertyName.compareTo(pv2.propertyName);
         if (result == 0) {
           String uid1 = 
                 _objectReferenceService.getUid(pv1.resourceObject);
           String uid2 = 
                 _objectReferenceService.getUid(pv2.resourceObject);
           if (uid1 == null && uid2 == null) {
             return 0;
           }
           // A value whose object has no uid sorts before one that has a uid, e.g. (name, null)
           // before (name, "x"); two null uids compare as equal, so binarySearch treats them as
           // duplicates.
           if (uid1 == null) {
             return -1;
           }
           if (uid2 == null) {
             return 1;
           }
           return uid1.compareTo(uid2);
         }
         return result;
      }
   }
}
