package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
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
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.hostprofile.data.AssociatedHostProfileSummaryData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adapts the host profile engine in order to query the host customizations
 * and the associated host profiles for hosts and clusters.
 */
public class AssociationHostSystemAdapter implements PropertyProviderAdapter {
   private static final Log _logger =
         LogFactory.getLog(AssociationHostSystemAdapter.class);
   /**
    * This is the entity count per VC at which getAssociatedProfiles switches from per-entity
    * queries to one batch query.
    */
   private static final int MINIMUM_ENTITIES_FOR_BATCH_QUERY = 10;

   private DataService _dataService;
   private final TaskMonitor _taskMonitor;

   public AssociationHostSystemAdapter(DataServiceExtensionRegistry registry,
         DataService dataService, TaskMonitor taskMonitor) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      this._dataService = dataService;
      this._taskMonitor = taskMonitor;
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // - Calls  "checkAnswerFileStatus"  for managed
      // object of type HostSystem and return the AnswerFileStatusResult
      // through the property "hostCustomizationsStatus".
      // ResultSet result.items is an array of ResultItem, one per managed object.
      // And for each ResultItem there is an array of PropertyValue that has all
      // the properties requested in  PropertyRequestSpec.
      Validate.notNull(propertyRequest);
      Object[] objects = propertyRequest.objects;
      PropertySpec[] propertySpecs = propertyRequest.properties;

      // Fill the initial property results and filter system objects only
      Map<ManagedObjectReference, Collection<PropertyValue>> properties =
            filterSystemObjects(objects);

      // Group the entities per Vc, so we can query the remote location with one call
      Map<String, Collection<ManagedObjectReference>> entitiesPerVC =
            HostProfileUtils.groupEntitiesByVc(properties.keySet());

      List<Exception> faults = new ArrayList<Exception>();

      // Check if hostCustomizationsStatus property is requested
      if (HostProfileUtils.isPropertyRequested("hostCustomizationsStatus", propertySpecs)) {
         // Answer file statuses are added before the profile properties. Within each ResultItem,
         // property values appear in that order.
         buildAnswerFileStatusResults(properties, entitiesPerVC, faults);
      }

      // Get the associated host profiles for the requested entities
      if (HostProfileUtils.isPropertyRequested("associatedHostProfile", propertySpecs)
            || HostProfileUtils.isPropertyRequested("associatedHostProfileName", propertySpecs)
            || HostProfileUtils.isPropertyRequested("associatedHostProfileSummary", propertySpecs)) {
         buildPropertyResults(properties, entitiesPerVC, faults, propertySpecs);
      }

      ResultSet result = new ResultSet();
      // Faults from any VC are reported together in one CompositeException. The items are still
      // returned, so the consumer gets partial results alongside the error.
      if (faults.size() > 0) {
         result.error = new CompositeException(faults);
      }

      // Every host and cluster that passed the filter gets a ResultItem, even one with no property
      // values after a fault.
      result.items = mergeResults(properties);
      return result;
   }

   /**
    * Extracts the statuses of the answer files for hosts and adds them to the
    * properties results
    *
    * @param properties A map that will store the results of the query
    * @param entitiesPerVC The hosts and clusters grouped by the VC that they
    *       belong to
    * @param faults A list of faults that will be reported back to the consumer.
    */
   private void buildAnswerFileStatusResults(
         Map<ManagedObjectReference, Collection<PropertyValue>> properties,
         Map<String, Collection<ManagedObjectReference>> entitiesPerVC,
         List<Exception> faults) {
      for (Entry<String, Collection<ManagedObjectReference>> groupedEntitiesPerVC :
            entitiesPerVC.entrySet()) {
         // The grouping by VC lets each group be sent to that VC's profile manager in a single
         // call.
         Collection<ManagedObjectReference> entities = groupedEntitiesPerVC.getValue();
         // We are interested only in hosts, not clusters
         List<ManagedObjectReference> hosts = extractHosts(entities);

         // If there are no hosts skip this query
         if (hosts.isEmpty()) {
            continue;
         }

         try {
            ProfileManager profileManager = HostProfileUtils.getProfileManager(
                  groupedEntitiesPerVC.getKey());
            ManagedObjectReference taskRef = profileManager.checkAnswerFileStatus(
                  hosts.toArray(new ManagedObjectReference[hosts.size()]));
            TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
            // A failed task is rethrown so the catch below turns it into a fault for this VC only.
            // Later VCs are still queried.
            if (taskInfo.error != null) {
               throw taskInfo.error;
            }

            AnswerFileStatusResult[] answerFileStatus =
                  (AnswerFileStatusResult[]) taskInfo.result;
            for (AnswerFileStatusResult statusResult : answerFileStatus) {
               addPropertyValue(properties, statusResult.host, "hostCustomizationsStatus",
                     statusResult.status);
               // Removing each reported host leaves only the hosts the task returned no status
               // for. The loop below then gives those hosts an unknown status, so every host sent
               // to the engine ends up with exactly one value.
               hosts.remove(statusResult.host);
            }

            // Set unknown answer file status for the hosts that were missing in
            // the query result
            for (ManagedObjectReference host : hosts) {
               addPropertyValue(properties, host, "hostCustomizationsStatus",
                     ProfileManager.AnswerFileStatus.unknown);
            }
         } catch (Exception ex) {
            // A failure is logged and collected instead of thrown. Hosts of this VC then carry no
            // hostCustomizationsStatus value, while other VCs keep their results.
            _logger.warn("Exception occurs during extraction of the answer file statuses", ex);
            faults.add(MixedUtil.getMethodFault(ex));
         }
      }
   }

   /*
    * Declares which entity types and properties this adapter provides
    */
   private TypeInfo[] getProvidedTypeInfos() {
      // Advertise the data we collect for this entity
      TypeInfo hostTypeInfo = new TypeInfo();
      // The type strings here are the simple class names. They must match what reference.getType()
      // returns, as filterSystemObjects and extractHosts compare against the same names.
      hostTypeInfo.type = HostSystem.class.getSimpleName();
      hostTypeInfo.properties = new String[] {
         "associatedHostProfile",
         "associatedHostProfileName",
         "associatedHostProfileSummary",
         "hostCustomizationsStatus"
      };

      // Advertise the data we collect for this entity
      TypeInfo clusterTypeInfo = new TypeInfo();
      clusterTypeInfo.type = ClusterComputeResource.class.getSimpleName();
      // Clusters do not advertise hostCustomizationsStatus, because only hosts are sent to
      // checkAnswerFileStatus.
      clusterTypeInfo.properties = new String[] {
         "associatedHostProfile",
         "associatedHostProfileName",
         "associatedHostProfileSummary"
      };

      return new TypeInfo[] { hostTypeInfo, clusterTypeInfo };
   }

   /**
    * Initializes the results and filters out all other objects except hosts and clusters.
    * Keeps them in a map where the key is the entity and the value are all the properties
    * for this entity that are under question from the consumer.
    *
    * @param objects The list of entities that we are receiving from the data service.
    * @return A map with the system objects, keyed by their ManagedObjectReference.
    */
   private static Map<ManagedObjectReference, Collection<PropertyValue>> filterSystemObjects(
         Object[] objects) {
      Map<ManagedObjectReference, Collection<PropertyValue>> hostsAndClusters =
            new HashMap<ManagedObjectReference, Collection<PropertyValue>>();
      for (Object object : objects) {
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference reference = (ManagedObjectReference) object;
            // Objects that are not host or cluster references get no ResultItem at all. Only these
            // two types match the TypeInfos registered in getProvidedTypeInfos.
            if (reference.getType().equals(ClusterComputeResource.class.getSimpleName()) ||
                  reference.getType().equals(HostSystem.class.getSimpleName())) {
               // we will return also the related properties for the entity for the consumer
               hostsAndClusters.put(reference, new ArrayList<PropertyValue>());
            }
         }
      }

      return hostsAndClusters;
   }

   /**
    * Extracts only the host objects from the list of managed references
    * @param entities The entities to extract the hosts from.
    * @return List of hosts from the entities.
    */
   private List<ManagedObjectReference> extractHosts(
         Collection<ManagedObjectReference> entities) {
      List<ManagedObjectReference> hosts = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference entity : entities) {
         if (entity.getType().equals(HostSystem.class.getSimpleName())) {
            hosts.add(entity);
         }
      }

      return hosts;
   }

   /**
    * Adds property value for a specified entity
    *
    * @param properties The map where the property values are stored
    * @param object The entity to add the property to
    * @param propertyName The name of the property
    * @param propertyValue The value of the property
    */
   private static void addPropertyValue(
         Map<ManagedObjectReference, Collection<PropertyValue>> properties,
         ManagedObjectReference object,
         String propertyName,
         Object propertyValue) {
      PropertyValue result = new PropertyValue();
      result.resourceObject = object;
      result.propertyName = propertyName;
      result.value = propertyValue;

      // The entity must already be a key created by filterSystemObjects. Only its value collection
      // grows, and the key set never changes. That is why callers can add values while iterating
      // properties.entrySet().
      properties.get(object).add(result);
   }

   /**
    * Gets the value of a specific property for a host profile.
    *
    * @param profileValues The cached values for the profiles that we need.
    * @param profile The profile for which we request the value.
    * @param propertyName The property name.
    * @return The value of the specified property or null if there is no such entry in the cached values.
    */
   private static Object findProfileValue(PropertyValue[] profileValues,
         ManagedObjectReference profile,
         String propertyName) {
      // An entity with no associated profile passes null here. It then gets null for name,
      // creation time and update time instead of failing.
      if (profile == null || profileValues == null) {
         return null;
      }

      for (PropertyValue profileValue : profileValues) {
         ManagedObjectReference profileObjectRef =
               (ManagedObjectReference) profileValue.resourceObject;
         // Both the profile and the property name must match. This is because profileValues holds
         // every requested property of every unique profile in one flat array.
         if (ManagedObjectUtil.areEqual(profileObjectRef, profile)
               && propertyName.equals(profileValue.propertyName)) {
            return profileValue.value;
         }
      }

      return null;
   }

   /**
    * Assigns results after the query is complete
    *
    * @param profileAssociations The associated profiles for the specified
    *       entities. If there is no associated profile for certain entity it
    *       will not be included in the dictionary.
    * @param properties The properties dictionary where we will store the results.
    * @param propertySpecs Requested properties.
    * @throws Exception
    */
   private void assignServerResults(Map<ManagedObjectReference, ManagedObjectReference> profileAssociations,
         Map<ManagedObjectReference, Collection<PropertyValue>> properties,
         PropertySpec[] propertySpecs)
         throws Exception {
      String[] profileProperties = null;

      boolean isProfileNameRequested =
            HostProfileUtils.isPropertyRequested("associatedHostProfileName",
                  propertySpecs);
      boolean isProfileSummaryRequested =
            HostProfileUtils.isPropertyRequested("associatedHostProfileSummary",
                  propertySpecs);

      // The summary needs name and both timestamps. Fetching them also covers a name request, so
      // the name-only branch applies only when no summary is requested.
      if (isProfileSummaryRequested) {
         profileProperties = new String[] { "name", "createdTime", "modifiedTime" };
      } else if (isProfileNameRequested) {
         profileProperties = new String[] { "name" };
      }

      PropertyValue[] profileValues = null;
      // If any properties were requested for the host profiles, we have to fetch
      // them.
      if (profileProperties != null) {
         // Many entities may share one profile, so the set makes sure each profile's properties
         // are fetched once.
         Collection<ManagedObjectReference> uniqueProfiles = 
               new HashSet<ManagedObjectReference>();
         for (ManagedObjectReference profile : profileAssociations.values()) {
            uniqueProfiles.add(profile);
         }

         // When no entity has a profile, the data service is not called. The empty array makes
         // every findProfileValue lookup return null.
         if (uniqueProfiles.size() > 0) {
            profileValues = QueryUtil.getProperties(_dataService, uniqueProfiles.toArray(),
                  profileProperties);
         } else {
            profileValues = new PropertyValue[] {};
         }
      }

      for (Entry<ManagedObjectReference, Collection<PropertyValue>> entry :
            properties.entrySet()) {
         ManagedObjectReference entity = entry.getKey();
         ManagedObjectReference associatedProfile = profileAssociations.get(entity);

         // get the associated profile object
         if (HostProfileUtils.isPropertyRequested("associatedHostProfile", propertySpecs)) {
            addPropertyValue(properties, entity, "associatedHostProfile", associatedProfile);
         }

         // get the name of the associated profile object
         if (isProfileNameRequested) {
            // Gets the name of already fetched host profile values
            Object proflieName = findProfileValue(profileValues, associatedProfile, "name");

            addPropertyValue(properties, entity, "associatedHostProfileName", proflieName);
         }

         // Get all the summary information of the associated host profile object
         if (isProfileSummaryRequested) {
            AssociatedHostProfileSummaryData summaryData = null;
            // Entities without a profile still get an associatedHostProfileSummary value, but it
            // is null rather than an empty summary object.
            if (associatedProfile != null) {
               summaryData = new AssociatedHostProfileSummaryData();
               summaryData.profile = associatedProfile;
               summaryData.name = (String) findProfileValue(profileValues, associatedProfile, "name");
               summaryData.creationTime = (Calendar) findProfileValue(profileValues,
                     associatedProfile, "createdTime");
               summaryData.lastUpdateTime = (Calendar) findProfileValue(profileValues,
                     associatedProfile, "modifiedTime");
            }

            addPropertyValue(properties, entity, "associatedHostProfileSummary", summaryData);
         }
      }
   }

   /**
    * Gets the associated host profile for a specific entity
    *
    * @param profileManager Profile manager who stores the associations between entities and profiles.
    * @param entity The specific entity to get the associated profile for.
    * @return The host profile that is associated with the entity.
    * @throws Exception
    */
   private static ManagedObjectReference getAssociatedHostProfile(
         ProfileManager profileManager, ManagedObjectReference entity)
         throws Exception {
      ManagedObjectReference result = null;

      ManagedObjectReference[] profiles = profileManager.findAssociatedProfile(entity);
      if (profiles != null) {
         for (ManagedObjectReference profile : profiles) {
            // findAssociatedProfile may return references of other types. Only the first one of
            // type HostProfile is taken, and the result is null when there is none.
            if (profile.getType().equals(HostProfile.class.getSimpleName())) {
               result = profile;
               break;
            }
         }
      }

      return result;
   }

   /**
    * Performs a single query for each host or cluster
    *
    * @param serverGuid Id of the VC that we are going to ask.
    * @param entities Hosts and clusters for that VC.
    * @param associatedProfiles Associated profiles for the hosts and clusters.
    * @throws Exception
    */
   private void doSingleQuery(
         String serverGuid,
         Collection<ManagedObjectReference> entities,
         Map<ManagedObjectReference, ManagedObjectReference> associatedProfiles)
         throws Exception {
      ProfileManager profileManager = HostProfileUtils.getProfileManager(serverGuid);
      for (ManagedObjectReference entity : entities) {
         ManagedObjectReference profileRef = getAssociatedHostProfile(profileManager, entity);
         if (profileRef != null) {
            associatedProfiles.put(entity, profileRef);
         }
      }
   }

   /**
    * Performs a batch profile query that requests the entities for each profile
    * and then assigns the profiles to the hosts. Increases the performance of
    * the query compared to doing a query per host or cluster.
    *
    * @param serverGuid Id of the VC that we are going to ask.
    * @param entities Hosts and clusters for that VC.
    * @param associatedProfiles Associated profiles for the hosts and clusters.
    * @throws Exception
    */
   private void doBatchQuery(
         String serverGuid,
         Collection<ManagedObjectReference> entities,
         Map<ManagedObjectReference, ManagedObjectReference> associatedProfiles)
         throws Exception {
      ProfileManager profileManager = HostProfileUtils.getProfileManager(serverGuid);
      ManagedObjectReference[] profiles = profileManager.getProfile();
      // The key is the entity and "host profile" is the value
      Map<ManagedObjectReference, ManagedObjectReference> allAssociations =
            new HashMap<ManagedObjectReference, ManagedObjectReference>();
      // Query all the entities of the profiles and reverse the values, producing
      // host to host profile dictionary, so we can quickly query it
      for (ManagedObjectReference profile : profiles) {
         // This costs one data service lookup per profile defined on the VC, whatever the number
         // of requested entities.
         ManagedObjectReference[] attachedEntities = (ManagedObjectReference[]) QueryUtil
               .getProperty(_dataService, profile, "entity");

         if (attachedEntities != null) {
            for (ManagedObjectReference entity : attachedEntities) {
               // If an entity is listed under several profiles, the later profile in getProfile
               // order overwrites the earlier one. Only one profile per entity is kept.
               allAssociations.put(entity, profile);
            }
         }
      }

      // Only the requested entities are copied out of the full association map. Entities with no
      // profile get no mapping.
      for (ManagedObjectReference entity : entities) {
         ManagedObjectReference profileRef = allAssociations.get(entity);
         if (profileRef != null) {
            associatedProfiles.put(entity, profileRef);
         }
      }
   }

   /**
    * Gets associated host profiles for the entities. Performs a single query
    * for each host and cluster if the number of entities is less than 10, otherwise
    * performs a batch query.
    *
    * @param serverGuid Id of the VC that the entities belong to.
    * @param entities Hosts and clusters to query.
    * @return For each key in the dictionary there is an associated host profile.
    *       If there is no associated profile for that entity there is no mapping
    *       for this entity.
    */
   private Map<ManagedObjectReference, ManagedObjectReference> getAssociatedProfiles(
         String serverGuid,
         Collection<ManagedObjectReference> entities)
         throws Exception {
      Map<ManagedObjectReference, ManagedObjectReference> result =
            new HashMap<ManagedObjectReference, ManagedObjectReference>();

      // With fewer than 10 entities, each entity costs one findAssociatedProfile call. At 10 or
      // more, the cost is one getProfile call plus one "entity" lookup per profile. For example, 9
      // entities make 9 calls, while 10 entities in a VC with 3 profiles make 1 + 3 calls.
      if (entities.size() < MINIMUM_ENTITIES_FOR_BATCH_QUERY) {
         doSingleQuery(serverGuid, entities, result);
      } else {
         doBatchQuery(serverGuid, entities, result);
      }

      return result;
   }

   /**
    * Gets and adds all the property values except the host customizations status.
    * Propagates errors caught to the consumer.
    * @param propertiesResult The map where the results are stored
    * @param entitiesPerVC The entities to query, grouped by VC
    * @param faults The errors that occurred during the query
    * @param propertySpecs Properties specified by the consumer, we try not to fetch
    *       more than requested
    */
   private void buildPropertyResults(
         Map<ManagedObjectReference, Collection<PropertyValue>> propertiesResult,
         Map<String, Collection<ManagedObjectReference>> entitiesPerVC,
         List<Exception> faults, PropertySpec[] propertySpecs) {
      for (Entry<String, Collection<ManagedObjectReference>> groupedEntitiesPerVC :
            entitiesPerVC.entrySet()) {
         String serverGuid = groupedEntitiesPerVC.getKey();
         Collection<ManagedObjectReference> entities = groupedEntitiesPerVC.getValue();

         try {
            // Get all the profile association for the host and cluster in this VC
            Map<ManagedObjectReference, ManagedObjectReference> profileAssociations =
                  getAssociatedProfiles(serverGuid, entities);
            // Only this VC's entities are passed on, sharing their value collections
            Map<ManagedObjectReference, Collection<PropertyValue>> vcProperties =
                  new HashMap<ManagedObjectReference, Collection<PropertyValue>>();
            for (ManagedObjectReference entity : entities) {
               vcProperties.put(entity, propertiesResult.get(entity));
            }
            assignServerResults(profileAssociations, vcProperties, propertySpecs);
         } catch (Exception ex) {
            _logger.warn("Exception occurs while extraction of associated host profile", ex);
            faults.add(MixedUtil.getMethodFault(ex));
         }
      }
   }

   /**
    * Merges the results from all the queries
    *
    * @param properties Dictionary of all the queries.
    * @return Array of properties' values for all objects.
    */
   private static ResultItem[] mergeResults(
         Map<ManagedObjectReference, Collection<PropertyValue>> properties) {
      // The array has one slot per entity. The order follows the map's iteration, not the order of
      // the requested objects.
      ResultItem[] result = new ResultItem[properties.size()];

      int index = 0;
      for (Entry<ManagedObjectReference, Collection<PropertyValue>> entityItem :
            properties.entrySet()) {
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = entityItem.getKey();
         // The collection is copied to an array, so values added to the map afterwards are not
         // reflected in the result.
         resultItem.properties = entityItem.getValue().toArray(new PropertyValue[0]);
         result[index++] = resultItem;
      }

      return result;
   }
}
