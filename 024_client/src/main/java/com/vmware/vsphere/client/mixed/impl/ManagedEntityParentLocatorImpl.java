/*
 * Looks up the parent reference and parent name of Folder and ResourcePool references through the
 * data service, and checks whether a parent/child pair is a Folder over a Datacenter or a
 * ResourcePool over a ComputeResource or ClusterComputeResource. locateCustomParents filters the
 * input by type, sends one query for the "parent" and "parentName" properties, and turns each
 * returned item into an OperationResult keyed by the queried reference. Each stage that yields
 * nothing returns an empty immutable map at once. All type checks compare a reference's type with
 * the wsdlName annotation on a binding class.
 */
package com.vmware.vsphere.client.mixed.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.mixed.ManagedEntityParentLocator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagedEntityParentLocatorImpl implements ManagedEntityParentLocator {
   
   private static final Log _logger = LogFactory.getLog(ManagedEntityParentLocatorImpl.class);
   /**
    * These names are both requested in the query and searched for in each result item, so changing
    * one changes both sides.
    */
   private static final String PARENT = "parent";
   private static final String PARENT_NAME = "parentName";
   private static final String[] PARENT_INFO_PROPERTIES =
         new String[] { PARENT, PARENT_NAME};
   
   private final DataService _dataService;
   private final QuerySpecBuilder _querySpecBuilder;
   
   public ManagedEntityParentLocatorImpl(DataService dataService,
         QuerySpecBuilder querySpecBuilder) {
      // Both collaborators must be non-null; Validate throws IllegalArgumentException here rather
      // than failing later in a query.
      Validate.notNull(dataService);
      Validate.notNull(querySpecBuilder);
      _dataService = dataService;
      _querySpecBuilder = querySpecBuilder;
   }

   @Override
   public Map<ManagedObjectReference, OperationResult> locateCustomParents(
         ManagedObjectReference... morefs) {
      
      // A null or empty argument list gives an empty map; like every early return here, it is
      // immutable.
      if (ArrayUtils.isEmpty(morefs)) {
         return Collections.emptyMap();
      }
      
      // Only Folder and ResourcePool references are queried, and the set drops repeated inputs.
      // For example, inputs [folder f, VirtualMachine v, f] leave {f}.
      Set<ManagedObjectReference> targetMorefs = 
            retainEntitiesWithType(morefs, Folder.class, ResourcePool.class);
      if (targetMorefs.isEmpty()) {
         return Collections.emptyMap();
      }
      List<ResultItem> queryResults = getResults(targetMorefs);
      if (queryResults.isEmpty()) {
         return Collections.emptyMap();
      }
      
      return processResult(queryResults);
   }
   
   
   //Pass the morefs to the data service to fetch the moref and name of their parents
   private List<ResultItem> getResults(Set<ManagedObjectReference> morefs) {
      // A single query spec covers every reference and asks for both parent properties at once.
      QuerySpec propSpec = _querySpecBuilder.buildQuerySpec(morefs.toArray(), 
            PARENT_INFO_PROPERTIES);
      
      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = new QuerySpec[] { propSpec };
      
      ResultSet[] resultSets = _dataService.getData(reqSpec).resultSet;
      if (ArrayUtils.isEmpty(resultSets)) {
         return Collections.emptyList();
      }
      
      // Only the first result set is read because exactly one query spec was sent.
      ResultSet resultData = resultSets[0];
      if (resultData == null) {
         return Collections.emptyList();
      }
      
      // An error is only logged; any items that came back are still returned and processed.
      if (resultData.error != null) {
         _logger.error("Error while retrieving non-host parent items.", resultData.error);
      }
      
      if (ArrayUtils.isEmpty(resultData.items)) {
         return Collections.emptyList();
      }
      
      List<ResultItem> items = Arrays.asList(resultData.items);
      return items;
   }

   //Construct the result map from the query results
   private static Map<ManagedObjectReference, OperationResult> processResult(
         List<ResultItem> items) {
      Map<ManagedObjectReference, OperationResult> result = 
               new HashMap<ManagedObjectReference, OperationResult>();
      // With a parent, the entry holds the parent reference and, as result, the parentName value,
      // which is null if that property is absent. Without a parent, the entry holds the queried
      // reference itself and leaves result unset.
      for (ResultItem item : items) {
         OperationResult opResult = new OperationResult();
         ManagedObjectReference queriedMor = (ManagedObjectReference) item.resourceObject;
         
         Object parent = extractValueFrom(item, PARENT);
         if (parent != null) {
            opResult.entity = parent;
            opResult.result = extractValueFrom(item, PARENT_NAME);
         } else {
            // Non-custom-parented object
            opResult.entity = queriedMor;
         }

         // If two items name the same reference, the later one replaces the earlier in the map and
         // a warning is logged.
         if (result.put(queriedMor, opResult) != null) {
            _logger.warn("Ambiguous parent results for morRef: " + queriedMor);
         }
      }
      
      return result;
   }

   //Checks if the parent and child belong to proper type for vmware mixed relationship
   @Override
   public boolean customParentRelated(ManagedObjectReference parent,
         ManagedObjectReference child) {
      // Only two pairings count. Folder over Datacenter gives true. ResourcePool over a
      // ComputeResource or ClusterComputeResource gives true. Folder over ComputeResource,
      // ResourcePool over VirtualMachine, or any null argument gives false.
      if (parent == null || child == null) {
         return false;
      }

      if (isOfType(parent, Folder.class) && isOfType(child, Datacenter.class)) {
         return true;
      } else if (isOfType(parent, ResourcePool.class)) {
         if (isOfType(child, ClusterComputeResource.class) ||
             isOfType(child, ComputeResource.class)) {
            return true;
         }
      }
      
      return false;
   }


   //Get property value for the query result
   private static Object extractValueFrom(ResultItem item, String propName) {
      // Returns the value of the first property with a matching name, or null when none matches.
      // An absent property and a present null value therefore look the same to callers.
      for (PropertyValue pv : item.properties) {
         if (pv.propertyName.equals(propName)) {
            return pv.value;
         }
      }
      return null;
   }
   
   private static Set<ManagedObjectReference> retainEntitiesWithType(
         ManagedObjectReference[] morefsToFilter,
         Class<?>... desiredMoTypes) {
      
      // The set keeps a reference once even if it matches more than one of the wanted types.
      Set<ManagedObjectReference> candidates = new HashSet<ManagedObjectReference>();
      for (ManagedObjectReference mor : morefsToFilter) {
         for (Class<?> moType : desiredMoTypes) {
            if (isOfType(mor, moType)) {
               candidates.add(mor);
            }
         }
      }
      return candidates;
   }
   
   private static boolean isOfType(ManagedObjectReference moref, Class<?> moType) {
      // Each class passed in must carry the wsdlName annotation, since its value is the type name
      // the reference is compared with.
      return ManagedObjectUtil.isOfType(moref, moType.getAnnotation(wsdlName.class).value());
   }
}
