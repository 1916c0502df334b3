package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.mvc.serialize.ThrowableSerializer;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.common.model.PropertyValueData;
import com.vmware.vsphere.client.common.spbm.data.ProfileExt;
import com.vmware.vsphere.client.commonservice.util.QueryExecutorUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.spbm.data.ProfileAssociationsData;
import com.vmware.vsphere.client.h5.spbm.data.StorageProfileContainerCompatibilityData;
import com.vmware.vsphere.client.h5.spbm.data.StorageProfileContainerCompatibilityData.StorageContainerCompatibilityInfo;
import com.vmware.vsphere.client.h5.spbm.data.StorageProfileContainerCompatibilityData.StoragePodContainerCompatibilityInfo;
import com.vmware.vsphere.client.h5.spbm.util.SpbmStringUtil;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.data.SpbmCompatibilityResult;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PropertyProvider that provides data related to storage profile.
 */
public class ProfilePropertyProvider implements PropertyProviderBean {

   /**
    * The "dc" property is shared by datastores and pods. It is requested for datastores only when
    * the full compatibility tree is built.
    */
   public static final String PROPERTY_DATACENTER = "dc";
   // Common properties of Datastores and Storage pods
   public static final String PROPERTY_PARENT = "parent";

   // Storage Pod properties
   public static final String PROPERTY_STORAGEPOD_DISPLAY_NAME = "summary.name";
   /**
    * Pods show their raw "type" value, while datastores use "specificType", which is localized.
    */
   public static final String PROPERTY_STORAGEPOD_TYPE = "type";
   public static final String PROPERTY_STORAGEPOD_CAPACITY = "summary.capacity";
   public static final String PROPERTY_STORAGEPOD_FREE_SPACE = "summary.freeSpace";

   // Datastore properties
   public static final String PROPERTY_DATASTORE_DISPLAY_NAME = "summary.name";
   public static final String PROPERTY_DATASTORE_TYPE = "specificType";
   public static final String PROPERTY_DATASTORE_CAPACITY = "summary.capacity";
   public static final String PROPERTY_DATASTORE_FREE_SPACE = "summary.freeSpace";
   /**
    * The alias and the container id serve as keys that stop shared containers from being counted
    * twice in the capacity summary.
    */
   public static final String PROPERTY_DATASTORE_ALIAS_OF = "info.aliasOf";
   public static final String PROPERTY_DATASTORE_CONTAINER_ID = "info.containerId";

   // Datacenter properties
   public static final String PROPERTY_DATACENTER_DISPLAY_NAME = "name";

   private static final String PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_PROFILE = "spbmCompatibleResultsForProfile";
   private static final String PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_CREATE_SPEC = "spbmCompatibilityResultsForCreateSpec";

   /**
    * The same read privilege gates datastores, storage pods and datacenters.
    */
   private static final String[] SYSTEM_READ_PRIVILEGE = new String[] { "System.Read" };

   /**
    * Used when a datacenter is missing from the queried names, because it was filtered out or
    * never requested.
    */
   public static final String LOCALICATION_KEY_UNKNOWN_DATACENTER_NAME = "datacenter.UnknownName";

   private static final String PROPERTY_DEFAULT_STORAGE_POLICY = "defaultRequirementProfile";

   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   private final QueryService _queryService;
   private final PbmServiceFactory _pbmServiceFactory;
   private final ThrowableSerializer _throwableSerializer;

   private static final Log _logger = LogFactory.getLog(ProfilePropertyProvider.class);

   public ProfilePropertyProvider(QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder,
         QueryServiceFactory queryServiceFactory,
         PbmServiceFactory pbmServiceFactory, ThrowableSerializer throwableSerializer) {

      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      // The query service is fetched once at construction and reused for every query.
      _queryService = queryServiceFactory.getQueryService();
      _pbmServiceFactory = pbmServiceFactory;
      _throwableSerializer = throwableSerializer;
   }

   /**
    * Gets the storage container compatibility info for the provided storage
    * profile
    *
    * @param storageProfile
    *           URI value of the profile
    * @return <b>StorageProfileContainerCompatibilityData</b> value Details for
    *         the compatible/incompatible containers
    * @throws Exception
    *            exception
    */
   @ModelMetadata(type = "PbmRequirementStorageProfile", propertyNamespace = "storagePolicy",
         property = "profileStorageContainersCompatibility")
   public StorageProfileContainerCompatibilityData getProfileStorageContainersCompatibility(
         URI storageProfile) throws Exception {
      // The map is keyed by storage container and is never null, but it may be empty.
      Map<ManagedObjectReference, SpbmCompatibilityResult> spbmCompatibilityResponseMap = requestSpbmCompatibilityForProfile(storageProfile);
      return getProfileContainerCompatibilityData(spbmCompatibilityResponseMap, false);
   }

   /**
    * Gets the list of standalone datastore only compatibility info for the
    * provided storage profile
    *
    * @param storageProfile
    *           URI value of the profile
    * @return list of compatibility details for the compatible standalone
    *         datastores
    * @throws Exception
    *            exception in case there is a problem
    */
   @ModelMetadata(type = "PbmRequirementStorageProfile", propertyNamespace = "storagePolicy",
         property = "profileCompatibleDatastores")
   public List<StorageContainerCompatibilityInfo> getProfileCompatibleDatastores(
         URI storageProfile) throws Exception {
      Map<ManagedObjectReference, SpbmCompatibilityResult> spbmCompatibilityResponseMap = requestSpbmCompatibilityForProfile(storageProfile);
      // In this mode datastores with errors are dropped, pod properties are not queried, and only
      // standalone datastores come back.
      return getProfileContainerCompatibilityData(spbmCompatibilityResponseMap, true).standaloneDatastoreCompatibility;
   }

   /**
    * Since the creation spec of a partial storage profile is not a permanent
    * system object, but a query parameter we can not obtain information about
    * the compatibility between the create spec and the storage containers
    * directly from the profile. Thus we need to have a specific query property
    * to handle such case.
    *
    * In addition to the compatibility info for each container, this property
    * additionally returns cumulative information for the capacity by
    * type/compatibility. The properties added by this method are aligned with
    * {@link #getProfileStorageContainersCompatibility(URI)} in order for the UI
    * to be able to use the same logic for showing the information via views or
    * cards (without too much duplication).
    *
    * @param vcRef
    *           Managed Object Reference of the VC
    * @param spec
    *           <b>CapabilityBasedProfileCreateSpec</b> value for the create spec
    * @return <b>StorageProfileContainerCompatibilityData</b> value Details for
    *         the compatible/incompatible containers
    * @throws Exception
    *            exception
    */
   @ModelMetadata(type = "Folder", propertyNamespace = "storagePolicy",
         property = "createSpecStorageContainersCompatibility")
   public StorageProfileContainerCompatibilityData getCreateSpecStorageContainersCompatibility(
         ManagedObjectReference vcRef, CapabilityBasedProfileCreateSpec spec) throws Exception {

      Map<ManagedObjectReference, SpbmCompatibilityResult> spbmCompatibilityResponseMap = requestSpbmCompatibilityForCreateSpec(
            vcRef, spec);
      return getProfileContainerCompatibilityData(spbmCompatibilityResponseMap, false);
   }

   /**
    * Obtain the number of currently associated VMs with the given storage
    * profile
    *
    * @param storageProfile
    *           <b>URI</b> value of the profile
    * @return <b>Integer</b> value with the number of VMs associated with this
    *         profile
    * @throws Exception
    *            exception with the retrieval
    */
   @ModelMetadata(type = "PbmRequirementStorageProfile", propertyNamespace = "storagePolicy",
         property = "numberOfAssociatedVms")
   public int getNumberOfAssociatedVms(URI storageProfile) throws Exception {
      return getProfileAssociationsData(storageProfile).numberOfAssociatedVms;
   }

   /**
    * Obtain the total number of associated vms and other currently associated
    * entities like VM disks.
    *
    * @param storageProfile
    *           <b>URI</b> value of the profile
    * @return <b>ProfileAssociationsData</b> value with the number of VMs
    *         associated with this profile and the total number of all types of
    *         entities
    * @throws Exception
    *            exception with the retrieval
    */
   @ModelMetadata(type = "PbmRequirementStorageProfile", propertyNamespace = "storagePolicy",
         property = "numberOfAssociatedEntities")
   public ProfileAssociationsData getNumberOfAssociatedEntities(URI storageProfile)
         throws Exception {
      return getProfileAssociationsData(storageProfile);
   }

   /**
    * Obtain the name of the default storage profile of the given datastore.
    *
    * @param dsRef
    *           <b>ManagedObjectReference</b> value for the datastore object
    * @return <b>PropertyValueData[]</b> value with the default storage profile
    *         name
    * @throws Exception
    *            exception with the retrieval
    */
   @ModelMetadata(type = "Datastore", propertyNamespace = "datastore",
         property = "defaultRequirementProfileName")
   public PropertyValueData[] getDefaultRequirementProfileName(ManagedObjectReference dsRef)
         throws Exception {

      String name = "";

      // Visibility of storage profiles is checked against the server that owns the datastore;
      // without it, a no-permissions message replaces the name.
      if (PbmUtil.canViewSpbmStorageProfiles(dsRef.getServerGuid(), _queryExecutor,
            _pbmServiceFactory)) {

         ProfileExt defaultProfile = (ProfileExt) QueryServiceUtil.queryProperty(_queryService,
               dsRef, PROPERTY_DEFAULT_STORAGE_POLICY);

         // A readable profile wins over the restricted flag. With neither a profile nor the flag,
         // the name stays empty.
         if (defaultProfile != null && defaultProfile.profile != null) {
            name = defaultProfile.profile.getName();
         } else if (defaultProfile != null && BooleanUtils.isTrue(defaultProfile.isRestricted)) {
            name = SpbmStringUtil.getString("spbm.policy.restricted");
         }
      } else {
         name = SpbmStringUtil.getString("drp.datastoreDrpView.noPermissions");
      }

      // The response is always a single label and name pair, even when the name is empty.
      PropertyValueData response = PropertyValueData.newInstance(SpbmStringUtil
            .getString("datastore.defaultStoragePolicyProfileLabel"), name);

      return new PropertyValueData[] { response };
   }

   /**
    * Takes a collection of managed object references and filters out those that
    * don't have the desired privileges. The filtering is done against the
    * current session that is querying the property value.
    *
    * @param desiredPrivilegeIds
    *           the desired privileges
    * @param mors
    *           the managed object references
    */
   private void filterOutManagedObjectsWithNoPrivilege(String[] desiredPrivilegeIds,
         Collection<ManagedObjectReference> mors) {
      // Query grantedPrivileges on the objects
      Map<ManagedObjectReference, Map<String, Object>> grantedPrivilegesResponse = QueryServiceUtil
            .queryPropertiesForMultipleObjects(_queryService, mors,
                  new String[] { "grantedPrivileges" });

      // Filter out those with no permissions to the current session
      Iterator<ManagedObjectReference> morIterator = mors.iterator();
      // Removal goes through the iterator so the caller's collection can be shrunk while it is
      // walked. The caller's set is changed in place.
      while (morIterator.hasNext()) {
         ManagedObjectReference mor = morIterator.next();
         // The query is expected to return an entry for every reference passed in; the lookup is
         // dereferenced without a check.
         String[] grantedPrivileges = (String[]) grantedPrivilegesResponse.get(mor).get(
               "grantedPrivileges");
         if (!AuthorizationUtil.isPrivilegeGranted(desiredPrivilegeIds, grantedPrivileges)) {
            // The object has no permission and should not be shown
            morIterator.remove();
         }
      }
   }

   private Set<ManagedObjectReference> extractDatacenters(
         Map<ManagedObjectReference, Map<String, Object>> datastoresProperties,
         Map<ManagedObjectReference, Map<String, Object>> storagePodsProperties) {
      Set<ManagedObjectReference> datacenters = new HashSet<ManagedObjectReference>();
      for (Map<String, Object> storagePodProperties : storagePodsProperties.values()) {
         // Null datacenter values are skipped; the set removes duplicates shared by pods and
         // datastores.
         if (storagePodProperties.containsKey(PROPERTY_DATACENTER)
               && storagePodProperties.get(PROPERTY_DATACENTER) != null) {
            datacenters.add((ManagedObjectReference) storagePodProperties.get(PROPERTY_DATACENTER));
         }
      }

      for (Map<String, Object> datastoreProperties : datastoresProperties.values()) {
         if (datastoreProperties.containsKey(PROPERTY_DATACENTER)
               && datastoreProperties.get(PROPERTY_DATACENTER) != null) {
            datacenters.add((ManagedObjectReference) datastoreProperties.get(PROPERTY_DATACENTER));
         }
      }

      return datacenters;
   }

   /**
    * Extract the datastores and the storage pods from the compatibility
    * response. Other types of containers are logged and ignored.
    *
    * @param spbmCompatibilityResponseMap
    *           storage containers compatibility map
    * @param datastores
    *           collected datastores
    * @param storagePods
    *           collected storage pods
    * @param filterOnlyCompatibleDatastores
    *           whether to collect only the datastores without compatibility errors
    */
   private void extractDatastoresAndStoragePodsFromSpbmCompatibilityResponse(
         Map<ManagedObjectReference, SpbmCompatibilityResult> spbmCompatibilityResponseMap,
         Set<ManagedObjectReference> datastores, Set<ManagedObjectReference> storagePods,
         boolean filterOnlyCompatibleDatastores) {

      for (SpbmCompatibilityResult spbmCompatibilityResult : spbmCompatibilityResponseMap.values()) {
         if (Datastore.class.getSimpleName().equals(spbmCompatibilityResult.storageContainer.getType())) {
            // Only datastores are filtered by errors; storage pods are always collected.
            if (!filterOnlyCompatibleDatastores) {
               datastores.add(spbmCompatibilityResult.storageContainer);
            } else if (spbmCompatibilityResult.compatibilityErrors == null
                  || spbmCompatibilityResult.compatibilityErrors.length == 0) {
               // Keep only the datastores without compatibility errors
               datastores.add(spbmCompatibilityResult.storageContainer);
            }
         } else if (StoragePod.class.getSimpleName().equals(
               spbmCompatibilityResult.storageContainer.getType())) {
            storagePods.add(spbmCompatibilityResult.storageContainer);
         } else {
            // The same property name is logged here for both the profile and the create-spec
            // paths.
            _logger.warn(String
                  .format(
                        "Propety %s returned Managed Object Reference %s. But expected to return either Datastore or StoragePod",
                        PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_PROFILE,
                        spbmCompatibilityResult.storageContainer));
         }
      }
   }

   /**
    * Create the <b>StorageProfileContainerCompatibilityData</b> based on the
    * storage pod compatibility details and the datastores compatibility
    * details.
    *
    * <p>
    * Used from
    * {@link #getProfileStorageContainersCompatibility(URI)},
    * {@link #getProfileCompatibleDatastores(URI)} and
    * {@link #getCreateSpecStorageContainersCompatibility(ManagedObjectReference, CapabilityBasedProfileCreateSpec)}
    *
    * @param storageContainerToCompatibilityMap
    *           containers to compatibility map
    * @param storagePodsProperties
    *           summary properties for all the storage pods
    * @param datastoresProperties
    *           summary properties for all the datastores
    * @param dcProperties
    *           name properties for the datacenters
    * @return <b>StorageProfileContainerCompatibilityData</b> with the
    *         compatibility capacity data
    */
   private StorageProfileContainerCompatibilityData buildStorageProfileContainerCompatibilityData(
         Map<ManagedObjectReference, SpbmCompatibilityResult> storageContainerToCompatibilityMap,
         Map<ManagedObjectReference, Map<String, Object>> storagePodsProperties,
         Map<ManagedObjectReference, Map<String, Object>> datastoresProperties,
         Map<ManagedObjectReference, Map<String, Object>> dcProperties) {
      StorageProfileContainerCompatibilityData result = new StorageProfileContainerCompatibilityData();
      // Create a list of storage pod compatibility models, to be used when we are processing the
      // datastores so we know which datastores are part of storage pods. Also used to populate the
      // storagePodCompatibility list in the end.
      Map<ManagedObjectReference, StoragePodContainerCompatibilityInfo> storagePodCompatibilities
         = new HashMap<ManagedObjectReference, StoragePodContainerCompatibilityInfo>();

      // Process storage pod compatibility and calculate storage pod capacity.
      for (Entry<ManagedObjectReference, Map<String, Object>> storagePodPropeties : storagePodsProperties
            .entrySet()) {
         // Pods added from datastore parents may have no compatibility result; they get no pod
         // item, and their datastores are then treated as standalone.
         if (!storageContainerToCompatibilityMap.containsKey(storagePodPropeties.getKey())) {
            continue;
         }

         StoragePodContainerCompatibilityInfo storagePodCompatibility
            = buildStoragePodCompatibilityItem(
                  storageContainerToCompatibilityMap, dcProperties, storagePodPropeties);
         storagePodCompatibilities.put(storagePodCompatibility.mor, storagePodCompatibility);
         result.storagePodCompatibility.add(storagePodCompatibility);

         // Skip summary if the capacity or the free space is unknown
         if (storagePodCompatibility.capacityInBytes == null
               || storagePodCompatibility.freeSpaceBytes == null) {
            // Pods with unknown capacity or free space stay in the list but are left out of the
            // totals.
            continue;
         }

         // Add capacity data to result by compatibility.
         // The summary counts only the storage pods, but not their children.
         if (storagePodCompatibility.isCompatibile) {
            result.totalCompatibleCapacityInBytes += storagePodCompatibility.capacityInBytes;
            result.freeCompatibleCapacityInBytes += storagePodCompatibility.freeSpaceBytes;
         } else {
            result.totalIncompatibleCapacityInBytes += storagePodCompatibility.capacityInBytes;
            result.freeIncompatibleCapacityInBytes += storagePodCompatibility.freeSpaceBytes;
         }
      }

      Set<String> compatibleContainers = new HashSet<String>();
      Set<String> incompatibleContainers = new HashSet<String>();

      // Process datastore compatibility, if the datastore is part of a storage pod
      // add it to the corresponding storage pod to create the tree structure,
      // otherwise add it to the standaloneDatastoreCompatibility list.
      for (Entry<ManagedObjectReference, Map<String, Object>> datastorePropeties : datastoresProperties
            .entrySet()) {
         ManagedObjectReference datastoreMor = datastorePropeties.getKey();
         ManagedObjectReference datacenterMor = (ManagedObjectReference) datastorePropeties
               .getValue().get(PROPERTY_DATACENTER);
         ManagedObjectReference datastoreParent = (ManagedObjectReference) datastorePropeties
               .getValue().get(PROPERTY_PARENT);
         boolean isPartOfStoragePod = false;
         if (datastoreParent != null) {
            isPartOfStoragePod = StoragePod.class.getSimpleName().equals(datastoreParent.getType());
         }

         // Skip datastores part of storage pod that is not available for the current user.
         if (isPartOfStoragePod && !storagePodsProperties.containsKey(datastoreParent)) {
            continue;
         }

         StorageContainerCompatibilityInfo datastoreCompatibility = buildDatastoreCompatibilityItem(
                  storageContainerToCompatibilityMap, storagePodsProperties, dcProperties,
                  datastorePropeties, datastoreMor, datacenterMor, datastoreParent,
                  isPartOfStoragePod);

         // Add the newly created datastore to the tree
         if (isPartOfStoragePod && storagePodCompatibilities.containsKey(datastoreParent)) {
            // Add the datastore compatibility model to the storage pod it belongs to.
            storagePodCompatibilities.get(datastoreCompatibility.podMor).datastoreCompatibility
                  .add(datastoreCompatibility);
         } else {
            // The datastore is not part of a storage pod, add it directly to the result

            // Skip compatibility summary if the capacity or the free space is unknown
            if(datastoreCompatibility.capacityInBytes == null
                  || datastoreCompatibility.freeSpaceBytes == null) {
               result.standaloneDatastoreCompatibility.add(datastoreCompatibility);
               continue;
            }

            // Because we don't want to double count these datastores in summary we maintain a list
            // of compatible and incompatible unique container ids (alias or container id).
            // The estimates that are present in the summary data are for unique containers,
            // but all of the datastores are returned in the result.
            String containerId = null;
            // The alias target is preferred over the container id as the dedup key. In the
            // compatible-datastores-only mode the container id is not requested, so only the alias
            // can match.
            containerId = (String) datastorePropeties.getValue().get(
                  PROPERTY_DATASTORE_ALIAS_OF);
            if (StringUtils.isEmpty(containerId)) {
               containerId = (String) datastorePropeties.getValue().get(
                     PROPERTY_DATASTORE_CONTAINER_ID);
            }

            // Calculate the cumulative capacity for compatibility by type
            if (datastoreCompatibility.isCompatibile) {
               // A datastore whose container id is already in the compatible set is listed but
               // adds no capacity, so aliases of one container are counted once. For example, two
               // compatible datastores on container "X" with 100 GB each add 100 GB, not 200. An
               // empty id is never remembered, so every such datastore is counted.
               if (!compatibleContainers.contains(containerId)) {
                  if (StringUtils.isNotEmpty(containerId)) {
                     compatibleContainers.add(containerId);
                  }
                  result.totalCompatibleCapacityInBytes += datastoreCompatibility.capacityInBytes;
                  result.freeCompatibleCapacityInBytes += datastoreCompatibility.freeSpaceBytes;
               }
            } else {
               // The incompatible set is kept apart from the compatible one, so a container seen
               // once as compatible and once as incompatible adds capacity to both totals.
               if (!incompatibleContainers.contains(containerId)) {
                  if (StringUtils.isNotEmpty(containerId)) {
                     incompatibleContainers.add(containerId);
                  }
                  result.totalIncompatibleCapacityInBytes += datastoreCompatibility.capacityInBytes;
                  result.freeIncompatibleCapacityInBytes += datastoreCompatibility.freeSpaceBytes;
               }
            }

            result.standaloneDatastoreCompatibility.add(datastoreCompatibility);
         }
      }

      return result;
   }

   /**
    * Helper function to build the {@link StorageContainerCompatibilityInfo} model items
    *
    * @param storageContainerToCompatibilityMap
    *    {@link SpbmCompatibilityResult} retrieved from the compatibility check
    *
    * @param storagePodsProperties
    *    summary and parent properties for the storage pods of the datastore
    *
    * @param dcProperties
    *    name datacenter for datastores and storage pods
    *
    * @param datastorePropeties
    *    all the datastore properties (including parent and dc)
    *
    * @param datastoreMor
    *    {@link ManagedObjectReference} for the datastore
    * @param datacenterMor
    *    {@link ManagedObjectReference} for the datacenter
    * @param datastoreParent
    *    {@link ManagedObjectReference} for the parent of the datastore
    * @param isPartOfStoragePod
    *    flag if the current datastore is part of storage pod
    * @return
    *    compatibility model item for one datastore
    */
   private StorageContainerCompatibilityInfo buildDatastoreCompatibilityItem(
         Map<ManagedObjectReference, SpbmCompatibilityResult> storageContainerToCompatibilityMap,
         Map<ManagedObjectReference, Map<String, Object>> storagePodsProperties,
         Map<ManagedObjectReference, Map<String, Object>> dcProperties,
         Entry<ManagedObjectReference, Map<String, Object>> datastorePropeties,
         ManagedObjectReference datastoreMor,
         ManagedObjectReference datacenterMor,
         ManagedObjectReference datastoreParent,
         boolean isPartOfStoragePod) {

      StorageContainerCompatibilityInfo datastoreCompatibility = new StorageContainerCompatibilityInfo();
      datastoreCompatibility.mor = datastoreMor;
      datastoreCompatibility.displayName = (String) datastorePropeties.getValue().get(
            PROPERTY_DATASTORE_DISPLAY_NAME);

      // A null datacenter reference, as in the compatible-datastores-only mode, is not in the map
      // and falls back to the unknown name.
      if (dcProperties.containsKey(datacenterMor)) {
         datastoreCompatibility.datacenterDisplayName = (String) dcProperties.get(datacenterMor)
               .get(PROPERTY_DATACENTER_DISPLAY_NAME);
      } else {
         datastoreCompatibility.datacenterDisplayName = SpbmStringUtil
               .getString(LOCALICATION_KEY_UNKNOWN_DATACENTER_NAME);
      }

      datastoreCompatibility.formattedType = H5StorageUtil.localizeDatastoreSpecificType((String)
            datastorePropeties.getValue().get(PROPERTY_DATASTORE_TYPE));
      datastoreCompatibility.capacityInBytes = (Long) datastorePropeties.getValue().get(
            PROPERTY_DATASTORE_CAPACITY);
      datastoreCompatibility.freeSpaceBytes = (Long) datastorePropeties.getValue().get(
            PROPERTY_DATASTORE_FREE_SPACE);

      // Every datastore being built came from this map, so the entry exists; the pod entry below
      // may not.
      SpbmCompatibilityResult compatibility = storageContainerToCompatibilityMap.get(datastoreMor);
      // If the datastore is part of a storage pod, then the compatibility
      // of the datastore is dependent also on the compatibility of the storage pod.
      boolean isParentCompatible = true;
      if (isPartOfStoragePod) {
         // Set the storage pod mor and the storage pod display name
         datastoreCompatibility.podMor = datastoreParent;
         // The pod name is set only when the pod's properties were queried; otherwise it stays
         // unset.
         if (storagePodsProperties.containsKey(datastoreParent)) {
            Map<String, Object> podProperties = storagePodsProperties.get(datastoreParent);
            datastoreCompatibility.podDisplayName = (String) podProperties
                  .get(PROPERTY_STORAGEPOD_DISPLAY_NAME);
         }
         SpbmCompatibilityResult storagePodCompatibility = storageContainerToCompatibilityMap
               .get(datastoreParent);
         // A pod with no compatibility result is treated as compatible and does not make its
         // datastores incompatible.
         isParentCompatible = storagePodCompatibility == null
               || storagePodCompatibility.compatibilityErrors == null
               || storagePodCompatibility.compatibilityErrors.length == 0;
      }

      // Evaluate the compatibility of the datastore
      boolean hasErrors = compatibility.compatibilityErrors != null
            && compatibility.compatibilityErrors.length != 0;
      // A datastore in a pod is incompatible if it has its own errors or its pod has errors.
      // Warnings are always the datastore's own.
      datastoreCompatibility.isCompatibile = !hasErrors && isParentCompatible;
      datastoreCompatibility.errors = extractCompatibilityErrorMessages(compatibility.compatibilityErrors);
      datastoreCompatibility.warnings = extractCompatibilityErrorMessages(compatibility.compatibilityWarnings);

      // if the datastore is part of a storage pod and it is not compatible because of the storage pod,
      // then add a custom reason why the datastore is not compatible
      if (isPartOfStoragePod && !datastoreCompatibility.isCompatibile && !hasErrors) {
         datastoreCompatibility.errors = Arrays.asList(SpbmStringUtil
               .getString("datastore.incompatibleParentCluster"));
      }

      return datastoreCompatibility;
   }

   /**
    * Helper function to build the {@link StoragePodContainerCompatibilityInfo} model item
    *
    * @param storageContainerToCompatibilityMap
    *             result of the compatibility check
    * @param dcProperties
    *             datacenters display properties for the storage pods
    * @param storagePodPropeties
    *             storage pod properties
    * @return
    *       storage pod compatibility model item
    */
   private StoragePodContainerCompatibilityInfo buildStoragePodCompatibilityItem(
         Map<ManagedObjectReference, SpbmCompatibilityResult> storageContainerToCompatibilityMap,
         Map<ManagedObjectReference, Map<String, Object>> dcProperties,
         Entry<ManagedObjectReference, Map<String, Object>> storagePodPropeties) {
      // Get the managed object reference of the storage pod
      ManagedObjectReference storagePodMor = storagePodPropeties.getKey();
      ManagedObjectReference datacenterMor = (ManagedObjectReference) storagePodPropeties.getValue()
            .get(PROPERTY_DATACENTER);
      StoragePodContainerCompatibilityInfo storagePodCompatibility = new StoragePodContainerCompatibilityInfo();
      storagePodCompatibility.mor = storagePodMor;
      storagePodCompatibility.displayName = (String) storagePodPropeties.getValue().get(
            PROPERTY_STORAGEPOD_DISPLAY_NAME);
      // The datacenter may have been filtered out for lack of privilege, which gives the unknown
      // name.
      if (dcProperties.containsKey(datacenterMor)) {
         storagePodCompatibility.datacenterDisplayName = (String) dcProperties.get(datacenterMor)
               .get(PROPERTY_DATACENTER_DISPLAY_NAME);
      } else {
         storagePodCompatibility.datacenterDisplayName = SpbmStringUtil
               .getString(LOCALICATION_KEY_UNKNOWN_DATACENTER_NAME);
      }
      storagePodCompatibility.formattedType = (String) storagePodPropeties.getValue().get(
            PROPERTY_STORAGEPOD_TYPE);
      storagePodCompatibility.capacityInBytes = (Long) storagePodPropeties.getValue().get(
            PROPERTY_STORAGEPOD_CAPACITY);
      storagePodCompatibility.freeSpaceBytes = (Long) storagePodPropeties.getValue().get(
            PROPERTY_STORAGEPOD_FREE_SPACE);

      SpbmCompatibilityResult compatibility = storageContainerToCompatibilityMap
            .get(storagePodMor);
      // Pods reach here only when present in the compatibility map, so the result is not null.
      boolean hasErrors = compatibility.compatibilityErrors != null
            && compatibility.compatibilityErrors.length != 0;

      // The storage pod compatibility is determined exclusively on the availability of errors
      storagePodCompatibility.isCompatibile = !hasErrors;
      storagePodCompatibility.errors = extractCompatibilityErrorMessages(compatibility.compatibilityErrors);
      storagePodCompatibility.warnings = extractCompatibilityErrorMessages(compatibility.compatibilityWarnings);

      return storagePodCompatibility;
   }

   private List<String> extractCompatibilityErrorMessages(Exception[] compatibilityErrors) {
      // A set removes identical messages, so the returned list has no duplicates and no fixed
      // order. A null array gives an empty list.
      Set<String> result = new HashSet<String>();

      if (compatibilityErrors != null) {
         for (Exception error : compatibilityErrors) {
            result.add(getLocalizedFaultMessage(error));
         }
      }

      return new ArrayList<String>(result);
   }

   private String getLocalizedFaultMessage(Exception error) {
      try {
         return _throwableSerializer.getDetailedFaultMessage(error);
      } catch (IOException e) {
         _logger.error(String.format("Failed to localize error message '%s'", error.getMessage()), e);
         return error.getLocalizedMessage();
      }
   }

   /*
    * Queries for the storage container compatibility for the provided storage profile
    */
   private Map<ManagedObjectReference, SpbmCompatibilityResult> requestSpbmCompatibilityForProfile(URI storageProfile) throws Exception {

      Map<String, Object> compatibilityResultsResponse = QueryExecutorUtil.requestProperties(
            _queryExecutor, storageProfile, new String[] { PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_PROFILE });

      Map<ManagedObjectReference, SpbmCompatibilityResult> result = new HashMap<ManagedObjectReference, SpbmCompatibilityResult>();

      SpbmCompatibilityResult[] compatibilityResults =
            (SpbmCompatibilityResult[]) compatibilityResultsResponse
               .get(PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_PROFILE);

      // A null property value yields an empty map and a warning; callers then get an empty result.
      if (compatibilityResults != null) {
         for (SpbmCompatibilityResult compatibilityResult : compatibilityResults) {
            // Keys are the storage container references; a later result for the same container
            // replaces an earlier one.
            result.put(compatibilityResult.storageContainer, compatibilityResult);
         }
      } else {
         _logger.warn(String.format(
               "Failed to determine storage container compatibility. Propety %s for storage profile %s is null.",
               PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_PROFILE, storageProfile));
      }

      return result;
   }

   /*
    * Queries for the storage container compatibility for the provided create spec
    */
   private Map<ManagedObjectReference, SpbmCompatibilityResult> requestSpbmCompatibilityForCreateSpec(
         ManagedObjectReference vcRef, CapabilityBasedProfileCreateSpec spec) throws Exception {

      SpbmCompatibilityResult[] compatibilityResults = (SpbmCompatibilityResult[]) QueryExecutorUtil
            .requestPropertyWithParam(_queryExecutor, _querySpecBuilder, vcRef,
                  PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_CREATE_SPEC, spec);

      Map<ManagedObjectReference, SpbmCompatibilityResult> result = new HashMap<ManagedObjectReference, SpbmCompatibilityResult>();

      // A null value yields an empty map and a warning, as in the profile path.
      if (compatibilityResults != null) {
         for (SpbmCompatibilityResult compatibilityResult : compatibilityResults) {
            result.put(compatibilityResult.storageContainer, compatibilityResult);
         }
      } else {
         _logger.warn(String.format(
               "Failed to determine storage container compatibility. Propety %s for create spec %s is null.",
               PROPERTY_SPBM_COMPATIBILITY_RESULTS_FOR_CREATE_SPEC, spec));
      }

      return result;
   }

   /**
    * Given the spbmCompatibilityResponseMap
    * Collect the datastores and storage pods that the current user has access to,
    * query their properties,
    * combine the data and return <b>StorageProfileContainerCompatibilityData</b>
    *
    * @param spbmCompatibilityResponseMap
    *           storage containers compatibility map
    * @param onlyCompatibleDatastores
    *           whether only the compatible datastores are needed
    * @return <b>StorageProfileContainerCompatibilityData</b> with the compatibility data
    */
   private StorageProfileContainerCompatibilityData getProfileContainerCompatibilityData(
         Map<ManagedObjectReference, SpbmCompatibilityResult> spbmCompatibilityResponseMap,
         boolean onlyCompatibleDatastores) {
      // Initialize result
      StorageProfileContainerCompatibilityData result = new StorageProfileContainerCompatibilityData();

      // Handle null map.
      if (spbmCompatibilityResponseMap == null) {
         return result;
      }

      // Collect datastores and storage pods from the spbmCompatibilityResponseMap
      Set<ManagedObjectReference> datastores = new HashSet<ManagedObjectReference>();
      Set<ManagedObjectReference> storagePods = new HashSet<ManagedObjectReference>();
      // In the compatible-datastores-only mode these stay empty and are passed on as they are.
      Map<ManagedObjectReference, Map<String, Object>> storagePodsProperties = new HashMap<ManagedObjectReference, Map<String, Object>>();
      Map<ManagedObjectReference, Map<String, Object>> dcProperties = new HashMap<ManagedObjectReference, Map<String, Object>>();

      extractDatastoresAndStoragePodsFromSpbmCompatibilityResponse(spbmCompatibilityResponseMap,
            datastores, storagePods, onlyCompatibleDatastores);
      // The datastores are filtered before their properties are queried; a datastore removed here
      // is absent from the result entirely.
      filterOutManagedObjectsWithNoPrivilege(SYSTEM_READ_PRIVILEGE, datastores);

      // Collect the properties for all the remaining datastores.
      List<String> propertiesToRequest = new ArrayList<String>(Arrays.asList(new String[] {
            PROPERTY_DATASTORE_DISPLAY_NAME, PROPERTY_DATASTORE_TYPE,
            PROPERTY_DATASTORE_CAPACITY, PROPERTY_DATASTORE_FREE_SPACE,
            PROPERTY_DATASTORE_ALIAS_OF, PROPERTY_PARENT }));

      // The datacenter and container-id properties are fetched only when the full tree is wanted.
      // Without "dc", no datacenters are found, and every datacenter name falls back to the
      // unknown-name string.
      if (!onlyCompatibleDatastores) {
         // Only the datastores returned by getProfileStorageContainersCompatibility need the set of all
         // properties required for handling datacenter names and summary display
         propertiesToRequest.add(PROPERTY_DATASTORE_CONTAINER_ID);
         propertiesToRequest.add(PROPERTY_DATACENTER);
      }

      Map<ManagedObjectReference, Map<String, Object>> datastoresProperties = QueryServiceUtil
            .queryPropertiesForMultipleObjects(_queryService, datastores,
                  propertiesToRequest.toArray(new String[propertiesToRequest.size()]));

      // Pods are taken from the datastores' parents, not only from the response, so pods that
      // reach this step only as a datastore's parent still get properties. This runs after the
      // datastore query because it reads the "parent" property.
      if (!onlyCompatibleDatastores) {
         // Extract a list of storage pods to collect the storage pod properties
         for (Map<String, Object> dsProps : datastoresProperties.values()) {
            if (dsProps != null && dsProps.get(PROPERTY_PARENT) instanceof ManagedObjectReference) {
               ManagedObjectReference parentRef = (ManagedObjectReference) dsProps.get(PROPERTY_PARENT);

               if (StoragePod.class.getSimpleName().equals(parentRef.getType())) {
                  // Pods are added to the same set collected from the response, so the set can
                  // hold pods from both sources.
                  storagePods.add(parentRef);
               }
            }
         }

         // Pod and datacenter privilege filtering must run before their property queries, so
         // objects without read access are never queried for display data.
         filterOutManagedObjectsWithNoPrivilege(SYSTEM_READ_PRIVILEGE, storagePods);

         // Get properties of the storage pods with permissions.
         storagePodsProperties = QueryServiceUtil.queryPropertiesForMultipleObjects(_queryService,
               storagePods, new String[] { PROPERTY_STORAGEPOD_DISPLAY_NAME,
                     PROPERTY_STORAGEPOD_TYPE, PROPERTY_STORAGEPOD_CAPACITY,
                     PROPERTY_STORAGEPOD_FREE_SPACE, PROPERTY_DATACENTER });

         // The next step is to extract the datacenter MORs so that properties can be computed.
         Set<ManagedObjectReference> datacenters = extractDatacenters(datastoresProperties,
               storagePodsProperties);
         filterOutManagedObjectsWithNoPrivilege(SYSTEM_READ_PRIVILEGE, datacenters);

         dcProperties = QueryServiceUtil.queryPropertiesForMultipleObjects(
               _queryService, datacenters, new String[] { PROPERTY_DATACENTER_DISPLAY_NAME });
      }

      result = buildStorageProfileContainerCompatibilityData(spbmCompatibilityResponseMap,
            storagePodsProperties, datastoresProperties, dcProperties);
      return result;
   }

   /**
    * Get profile associations
    *
    * @param profileUri
    *           <b>URI</b> value of the profile
    * @return <b>ProfileAssociationsData</b> with the number of associated VMs
    *         and the total number of associated entities
    * @throws Exception
    *            exception with the retrieval
    */
   public ProfileAssociationsData getProfileAssociationsData(URI profileUri) throws Exception {
      ProfileAssociationsData result = new ProfileAssociationsData();

      // The PBM service is chosen by the VC guid taken from the profile URI.
      String vcServiceGuid = ManagedUtil.getVcGuid(profileUri);
      PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

      ProfileId profileId = ManagedUtil.uriToProfileId(profileUri);

      // Set of unique ManagedObjectReferences (VMs)
      Set<ManagedObjectReference> associatedServerObj = new HashSet<ManagedObjectReference>();

      ProfileManager profileManager = pbmService.getProfileManager();

      // Request the mapped entities to the profile
      ServerObjectRef[] associatedSoRefs = profileManager.queryAssociatedEntity(profileId, null);
      // No associations leaves both counts at zero.
      if (associatedSoRefs == null) {
         return result;
      }
      for (ServerObjectRef associatedSoRef : associatedSoRefs) {
         ManagedObjectReference vmRef = ManagedUtil.serverObjectRefToVmMor(associatedSoRef,
               vcServiceGuid);
         // References that resolve to the same VM reference are counted once through the set.
         if (vmRef != null) {
            associatedServerObj.add(vmRef);
         } else {
            // Only count the non-vm associations
            result.totalNumberOfAssociatedEntities++;
         }
      }

      result.numberOfAssociatedVms = associatedServerObj.size();
      // The total is non-VM entities plus distinct VMs. For example, three references resolving to
      // VM A, one to VM B and two non-VM entities give 2 VMs and a total of 4.
      result.totalNumberOfAssociatedEntities += result.numberOfAssociatedVms;

      return result;
   }

}
