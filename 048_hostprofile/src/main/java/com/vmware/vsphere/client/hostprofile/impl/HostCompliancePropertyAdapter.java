package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Fetches the compliance status of the input set of hosts and clusters and
 * adds it to their properties.
 */
public class HostCompliancePropertyAdapter implements PropertyProviderAdapter {

   private static final Log _logger 
      = LogFactory.getLog(HostCompliancePropertyAdapter.class);

   private final DataService _dataService;

   public HostCompliancePropertyAdapter(DataServiceExtensionRegistry hostExtReg,
                                      DataService dataService) {
      hostExtReg.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo hostTypeInfo = new TypeInfo();
      hostTypeInfo.type = HostSystem.class.getSimpleName();
      hostTypeInfo.properties = new String[] {
            "hostProfileCompliance", 
            "clusterProfileCompliance" };

      TypeInfo clusterTypeInfo = new TypeInfo();
      clusterTypeInfo.type = ClusterComputeResource.class.getSimpleName();
      clusterTypeInfo.properties = new String[] { 
            "hostProfileCompliance", 
            "clusterProfileCompliance" };

      return new TypeInfo[] { hostTypeInfo, clusterTypeInfo };
   }

   /*
    * Fetches the compliance status of each profile associated with the input
    * set of hosts and clusters.
    * 
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vise.data.query.PropertyProviderAdapter#getProperties(com
    * .vmware.vise.data.query.PropertyRequestSpec)
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] propertySpecs = propertyRequest.properties;

      // Use a map to provide fast access to all entities that are included
      // in the query result set. Filter out all entities types except
      // host systems and cluster compute resources
      Map<ManagedObjectReference, Collection<PropertyValue>> properties 
               = filterSystemObjects(objects);

      // Both passes below append to the same per-entity collections, so an entity can come back
      // with both properties. Faults from every profile group in both passes end up in one
      // CompositeException.
      List<Exception> faults = new ArrayList<Exception>();

      // populate compliance status for all host profiles that are used by the
      // input entity collection
      extractProfileCompliance(properties, faults, propertySpecs, true);

      // populate compliance status for all cluster profiles that are used by the
      // input entity collection
      extractProfileCompliance(properties, faults, propertySpecs, false);

      ResultSet result = new ResultSet();
      if (faults.size() > 0) {
         result.error = new CompositeException(faults);
      }
      // Every filtered host or cluster gets an item, even with no properties. That covers entities
      // with no associated profile, a property that was not requested, or a failed group.
      result.items = mergeResults(properties);
      return result;
   }

   /*
    * Fetches the compliance check result of all profiles used by the input
    * collection of managed entities.
    * @param propertiesResult Provides fast access to the results, where
    * the key is the managed entity, and the value is the list of properties
    * to be returned as part of the query result. The managed entities are
    * the entity set included in the query result.
    * @param faults - stores occurred exception
    * @param propertySpecs - the list of requested properties
    * @param extractHostProfile - if set to true the property hostProfileCompliance
    * is populated, otherwise clusterProfileCompliance.
    */
   private void extractProfileCompliance(Map<ManagedObjectReference,
                       Collection<PropertyValue>> propertiesResult,
                       List<Exception> faults,
                       PropertySpec[] propertySpecs,
                       boolean extractHostProfile) {
      // check whether the compliance status field was requested
      // for the target property (host or cluster compliance status)
      if (extractHostProfile 
          && !HostProfileUtils.isPropertyRequested(
                "hostProfileCompliance", propertySpecs)) {
         // no host profile compliance status was requested
         return;
      }

      // check whether the compliance status field was requested
      // for the target property (host or cluster compliance status)
      if (!extractHostProfile 
          && !HostProfileUtils.isPropertyRequested(
                "clusterProfileCompliance", propertySpecs)) {
         // no cluster profile compliance status was requested
         return;
      }

      // group all entities to be populated by their vCenter Server guid
      // and associated profile
      /*
         Map Layout: 
         key: vCenter Server guid
         value: map where
             key: profile managed object reference
             value: Collection of entities that using the profile
       */

      Map<String, Map<ManagedObjectReference, Collection<ManagedObjectReference>>> 
         entitiesPerVC = groupEntitiesByGuid(propertiesResult.keySet(),
                                             extractHostProfile);

      // now iterate through the grouped entities and populate their profile
      // compliance grouped per vc and profile instance
      for (Entry<String, Map<ManagedObjectReference, Collection<ManagedObjectReference>>> 
            groupedEntitiesPerVC : entitiesPerVC.entrySet()) {
         // key = profile
         // value = Collection of entities that using the profile
         Map<ManagedObjectReference, 
             Collection<ManagedObjectReference>> entitiesPerProfile = 
                                             groupedEntitiesPerVC.getValue();

         // Each profile group is queried separately. A failure is recorded and the remaining
         // groups still run, while the entities of the failed group get no compliance property.
         for (Entry<ManagedObjectReference, Collection<ManagedObjectReference>> 
               groupedEntitiesPerProfile : entitiesPerProfile.entrySet()) {
            try {
               ManagedObjectReference[] entities = 
                  groupedEntitiesPerProfile.getValue().toArray(
                                 new ManagedObjectReference[0]);
               ManagedObjectReference profileRef = groupedEntitiesPerProfile.getKey();
               // now fetch the compliance status for all entities using the profile
               ComplianceResult[] complianceResults =
                   getComplianceResultProperty(groupedEntitiesPerVC.getKey(),
                                           profileRef, entities);
               assignComplianceResultProperty(complianceResults, 
                                         propertiesResult,
                                         profileRef,
                                         entities,
                                         extractHostProfile);
            } catch (Exception ex) {
               faults.add(MixedUtil.getMethodFault(ex));
            }
         }
      }
   }

   /*
    * Filters the input vCenter objects and leaves only ones that are of type
    * HostSystem or ClusterComputeResource
    */
   private static Map<ManagedObjectReference, Collection<PropertyValue>> 
                                filterSystemObjects(Object[] objects) {
      // Keyed by reference, and each value collects the PropertyValues added by both compliance
      // passes. Non-reference objects and other types never reach the result.
      Map<ManagedObjectReference, Collection<PropertyValue>> hostsAndClusters =
         new HashMap<ManagedObjectReference, Collection<PropertyValue>>();
      for (Object object : objects) {
         if (!(object instanceof ManagedObjectReference)) {
            continue;
         }
         ManagedObjectReference reference = (ManagedObjectReference) object;
         
         if (reference.getType().equals(ClusterComputeResource.class.getSimpleName())
             || reference.getType().equals(HostSystem.class.getSimpleName())) {
            hostsAndClusters.put(reference, 
                  new ArrayList<PropertyValue>());
         }
      }

      return hostsAndClusters;
   }

   /*
    * Groups all input vCenter objects by the guid of their vCenter Server and
    * then by their associated profiles depending on their profile type.
    * @param hostsAndClusters - Collection of either host systems or cluster
    * compute resources 
    * @param groupByHostProfile - if set to true fetches host profiles,
    * otherwise cluster profiles.
    */
   private Map<String, Map<ManagedObjectReference, Collection<ManagedObjectReference>>>
    groupEntitiesByGuid(Collection<ManagedObjectReference> hostsAndClusters,
                        boolean groupByHostProfile) {
      // Entities are grouped by server guid first because the compliance manager is looked up per
      // server (see getComplianceResultProperty).
      Map<String, Map<ManagedObjectReference, Collection<ManagedObjectReference>>> result =
         new HashMap<String, Map<ManagedObjectReference, Collection<ManagedObjectReference>>>();

      String profilePropertyName = groupByHostProfile
         ? "associatedHostProfile"
         : "associatedClusterProfile";

      // A failed lookup is only logged and is not added to faults. Entities grouped before the
      // failure are kept; the rest get no compliance property.
      try {
         // now fetch the associated profile for all entities
         PropertyValue[] profileValues = QueryUtil.getProperties(_dataService,
               hostsAndClusters.toArray(), new String[] { profilePropertyName });

         for (PropertyValue profileValue : profileValues) {
            ManagedObjectReference entity = (ManagedObjectReference)
                                                   profileValue.resourceObject;

            // the value of the profile property will be non null when
            // the entity has an associated profile
            ManagedObjectReference profileRef = (ManagedObjectReference)
                                                   profileValue.value;

            // An entity without an associated profile is left out, so it gets no compliance
            // property.
            if (profileRef == null) {
               continue;
            }
            String serverGuid = entity.getServerGuid();
            Map<ManagedObjectReference, Collection<ManagedObjectReference>> groupedByVC
                   = result.get(serverGuid);
            if (groupedByVC == null) {
               groupedByVC 
                   = new HashMap<ManagedObjectReference, Collection<ManagedObjectReference>>();
               result.put(serverGuid, groupedByVC);
            }

            // Entities keep the order in which the property values were returned.
            Collection<ManagedObjectReference> groupedByProfile 
                   = groupedByVC.get(profileRef);
            if (groupedByProfile == null) {
               groupedByProfile 
                  = new LinkedList<ManagedObjectReference>();
               groupedByVC.put(profileRef, groupedByProfile);
            }
            groupedByProfile.add(entity);
         }
      } catch (Exception e) {
         _logger.warn("Cannot extract associated profiles.", e);
      }

      return result;
   }

   /*
    * Fetches the ComplianceResults for the input profile and entities.
    * @param serverGuid - the vCenter Server guid
    * @param profile - the profile which compliance status is queried
    * @param entities - the list of entities that the profile is applied to
    */
   private static ComplianceResult[] getComplianceResultProperty(String serverGuid,
                                       ManagedObjectReference profile,
                                       ManagedObjectReference[] entities) throws Exception {
      // One call per profile and server covers all entities of the group. Results are matched back
      // by entity below, not by position alone.
      ComplianceManager complianceManager = HostProfileUtils.getComplianceManager(serverGuid);
      ComplianceResult[] complianceResults = complianceManager.queryComplianceStatus(
                new ManagedObjectReference[] { profile }, entities);
      return complianceResults;
   }

   /*
    * Assigns the fetched ComplianceResult to their corresponding entities
    * @param complianceResults - complianceResults obtained from the
    * ComplianceManager
    * @param properties - provide fast access to grouped properties
    * per entity
    * @param profileRef - the profile used to fetch compliance
    * @param entities - group of entities
    * @param extractHostProfile - if set to true the property hostProfileCompliance
    * is populated, otherwise clusterProfileCompliance.
    */
   private void assignComplianceResultProperty(
         ComplianceResult[] complianceResults,
         Map<ManagedObjectReference, Collection<PropertyValue>> properties,
         ManagedObjectReference profileRef,
         ManagedObjectReference[] entities,
         boolean extractHostProfile) throws Exception {

      /* The complianceResults array may not be index aligned with the list
       * of hosts passed in. In addition there can be duplicates of the same
       * entities in this array. Therefore the following algorithm is applied:
       * For each entity in the entities array, the method tries to find its 
       * associated complianceResult instance in the complianceResult array.
       * Slots are used to ensure that two occurrences of the same object
       * do not end up associated with the same complianceResult instance.
       * If no further complianceResult is found for an entity, an unknown
       * complianceResult is created for it.
       */ 
      SlotHolder slots = new SlotHolder();

      // Worked example: entities [A, B, A], results [B, A, A]. For the first A, slot 0 holds B, so
      // the search finds index 1 and reserves it. For B, slot 0 matches and the index moves to 1.
      // For the second A, slot 1 is reserved and skipped, slot 2 matches, and the index becomes 3.
      int resultIndex = 0;
      for (ManagedObjectReference reference : entities) {
         // Skips over slots reserved by earlier out-of-order matches.
         resultIndex = slots.getNextFreeSlot(resultIndex);
         ComplianceResult complianceResult = null;
         // A null array, or an index past its end, goes to the search. The search returns -1
         // there, so the entity gets an unknown result.
         if ((complianceResults == null || resultIndex >= complianceResults.length) 
             || !ManagedObjectUtil.areEqual(reference, 
                                   complianceResults[resultIndex].entity)) {
            int foundResultIndex = getResultIndex(complianceResults, 
                                                  resultIndex, 
                                                  reference);
            if (foundResultIndex == -1) {
               // this means that such complianceResult was not found.
               // this should be rare. but just in case create one
               complianceResult = getUnknownComplianceResult(reference, profileRef);
            } else {
               complianceResult = complianceResults[foundResultIndex];
               // mark this index as a reserved one
               slots.reserveSlot(foundResultIndex);
            }
         } else {
            // In-order match: move past the slot just used.
            complianceResult = complianceResults[resultIndex++];
         }

         PropertyValue value = new PropertyValue();
         // This is the same entity as reference: either matched by areEqual or built from
         // reference.
         value.resourceObject = complianceResult.entity;
         value.propertyName = extractHostProfile 
             ? "hostProfileCompliance"
             : "clusterProfileCompliance";
         value.value = complianceResult;

         properties.get(reference).add(value);
      }
   }

   /*
    * Searches the index corresponding to the input managed entity in the
    * input array of complianceResults.
    * @param complianceResults - complianceResults obtained from the
    * ComplianceManager
    * @param offsetResultPosition - start position in complianceResults array
    * @param reference - the entity which result index is sought
    */
   private static int getResultIndex(ComplianceResult[] complianceResults,
         int offsetResultPosition, ManagedObjectReference reference) {

      if (complianceResults != null) {
         // Linear scan from the offset; entries before it are not examined. Returns -1 for a null
         // array or no match.
         for (int index = offsetResultPosition; index < complianceResults.length; index++) {
            if (ManagedObjectUtil.areEqual(reference,
                  complianceResults[index].entity)) {
               return index;
            }
         }
      }

      return -1;
   }

   /**
    * Placeholder for an entity the server returned no result for. Its status is unknown and it is
    * tied to the queried profile.
    */
   private ComplianceResult getUnknownComplianceResult(
            ManagedObjectReference hostRef, 
            ManagedObjectReference profileRef) throws Exception {
      ComplianceResult result = new ComplianceResult();
      result.entity = hostRef;
      result.complianceStatus = ComplianceResult.Status.unknown.name();
      result.profile = profileRef;
      return result;
   }

   /*
    * Creates a single collection of result set items by
    * iterating the input properties map.
    * @param properties - provides fast access to properties per entry
    */
   private static ResultItem[] mergeResults(
         Map<ManagedObjectReference, Collection<PropertyValue>> properties) {

      // Item order follows the map's iteration order, not the request order.
      ResultItem[] result
               = new ResultItem[properties.size()];

      int index = 0;
      for (Entry<ManagedObjectReference, Collection<PropertyValue>> 
             entityItem : properties.entrySet()) {
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = entityItem.getKey();
         resultItem.properties = entityItem.getValue().toArray(
                                    new PropertyValue[0]);
         result[index++] = resultItem;
      }

      return result;
   }

   /*
    * Helps with setting, tracking and fast retrieval of used and
    * free slots.
    */
   private static final class SlotHolder {
      /**
       * Indexes of results that were matched ahead of the current position.
       */
      private final Set<Integer> _usedSlots;

      SlotHolder() {
         super();
         _usedSlots = new HashSet<Integer>();
      }

      public void reserveSlot(int slotIndex) {
         _usedSlots.add(slotIndex);
      }

      /**
       * Reserved slots are consumed as they are skipped. With {2, 3} reserved, getNextFreeSlot(2)
       * returns 4 and leaves the set empty, so each reservation is skipped only once.
       */
      public int getNextFreeSlot(int startIndex) {
         while (_usedSlots.remove(startIndex)) {
            startIndex++;
         }

         return startIndex;
      }
   }
}
