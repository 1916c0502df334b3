/*
 * Serves a host profile's deferred host settings and their metadata through a data service, and
 * reads host customizations for a mutation request. Queries enter at getProperties, which keeps
 * only host profile references, takes the request spec passed as a parameter of the data property,
 * and then builds one result item per profile. For each profile it gathers settings either from
 * imported text or from the server, where the bulk answer file flag picks the batch or the
 * sequence service. applyOnMultiEntity does the same reading for one profile and a host list and
 * returns settings rows rather than dynamic objects. ExtractHostCustomizationsResult carries
 * settings, per-host user input and faults between these steps.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.cluster.impl.Util;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationSetting;
import com.vmware.vsphere.client.hostprofile.data.h5.ReadHostCustomizationsSpec;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostCustomizationsBatchService;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostCustomizationsImportService;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostCustomizationsSequenceService;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostCustomizationsService;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionData;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.HostCustomizationData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeferredHostSettingsPropertyAdapter
      implements PropertyProviderAdapter, MutationProvider {
   private static final Log logger =
         LogFactory.getLog(DeferredHostSettingsPropertyAdapter.class);
   /**
    * Holds "ClusterComputeResource"; applyOnMultiEntity compares the first entity's type against
    * it to decide whether to expand a cluster into its hosts.
    */
   private static final String CLUSTER_TYPE = ClusterComputeResource.class.getSimpleName();

   private static final String DEFERRED_HOST_SETTINGS_PROPERTY =
         "deferredHostSettings";
   /**
    * Evaluates to "deferredHostSettings.@info", the property that carries a type descriptor for
    * the settings rather than the settings themselves.
    */
   private static final String DEFERRED_HOST_SETTINGS_PROPERTY_METADATA
         = DEFERRED_HOST_SETTINGS_PROPERTY + ".@info";

   private final HostCustomizationsImportService importService;
   private final HostCustomizationsSequenceService hostCustomizationSequenceService;
   private final HostCustomizationsBatchService hostCustomizationBatchService;
   private final HostCustomizationsService hostCustomizationsService;


   /**
    * Public constructor.
    *
    * @param registry
    *           dataServiceExtensionRegistry to be notified of the data
    *           provided by this class
    * @param hostCustomizationsService
    *           HostCustomizationsService used to read host profile metadata
    *           and build the host customization data.
    * @param importService
    *           HostCustomizationsImportService contains the logic related to
    *           the Import host customizations use case.
    * @param hostCustomizationSequenceService
    *           HostCustomizationsSequenceService retrieves the deferred host
    *           settings when bulk answer file is not enabled.
    * @param hostCustomizationBatchService
    *           HostCustomizationsBatchService retrieves the deferred host
    *           settings when bulk answer file is enabled.
    */
   public DeferredHostSettingsPropertyAdapter(
         DataServiceExtensionRegistry registry,
         HostCustomizationsService hostCustomizationsService,
         HostCustomizationsImportService importService,
         HostCustomizationsSequenceService hostCustomizationSequenceService,
         HostCustomizationsBatchService hostCustomizationBatchService) {
      // Registration passes this instance and claims the two properties on the HostProfile type,
      // so the data service routes requests for either property here.
      registry.registerDataAdapter(this, getProvidedTypeInfos());

      this.hostCustomizationsService = hostCustomizationsService;
      this.importService = importService;
      this.hostCustomizationSequenceService = hostCustomizationSequenceService;
      this.hostCustomizationBatchService = hostCustomizationBatchService;
   }

   /**
    * Builds one TypeInfo, so the adapter is consulted only for HostProfile objects and only for
    * the data and metadata property names.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo hostProfileInfo = new TypeInfo();
      hostProfileInfo.type = HostProfile.class.getSimpleName();
      hostProfileInfo.properties = new String[] { DEFERRED_HOST_SETTINGS_PROPERTY,
            DEFERRED_HOST_SETTINGS_PROPERTY_METADATA };

      return new TypeInfo[] { hostProfileInfo };
   }

   /**
    *
    * Retrieve the {@link DeferredHostSettingsSpec} that
    * was passed as property parameter in the appropriate property spec.
    *
    * @param propertySpecs
    *           Array of property specs that we need to scan.
    * @param propertyName
    *           The name of the spec that should be checked for the parameter.
    * @return The {@link DeferredHostSettingsSpec}
    *         found in the property specs or null if none was found.
    */
   private static DeferredHostSettingsSpec getDeferredHostSettingsSpecParameter(
         PropertySpec[] propertySpecs,
         String propertyName) {
      // Scans every spec and every parameter in order and returns the first parameter that is
      // bound to the given property name and is a DeferredHostSettingsSpec. A parameter with the
      // right name but another type is skipped, so a later match can still win.
      for (PropertySpec propertySpec : propertySpecs) {
         for (ParameterSpec parameterSpec : propertySpec.parameters) {
            String propName = parameterSpec.propertyName;
            if (propertyName.equals(propName)) {
               Object propertyParameter = parameterSpec.parameter;
               if (propertyParameter instanceof DeferredHostSettingsSpec) {
                  return (DeferredHostSettingsSpec) propertyParameter;
               }
            }
         }
      }
      return null;
   }

   /**
    * Wraps one value for one object and property name; the value may be null, which is how empty
    * results are expressed.
    */
   private static PropertyValue buildPropertyValue(Object resourceObject,
         String propertyName, Object value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.resourceObject = resourceObject;
      propertyValue.propertyName = propertyName;
      propertyValue.value = value;

      return propertyValue;
   }

   /**
    * Pairs an entity with its property values to form one row of a ResultSet.
    */
   private static ResultItem buildResultItem(ManagedObjectReference entity,
         PropertyValue[] propertyValue) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = entity;
      resultItem.properties = propertyValue;

      return resultItem;
   }

   /**
    * @see com.vmware.vise.data.query.PropertyProviderAdapter#getProperties(PropertyRequestSpec)
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec spec) {
      // A null request fails fast with an exception instead of yielding an empty result.
      Validate.notNull(spec);

      Object[] entities = spec.objects;
      PropertySpec[] propertySpecs = spec.properties;

      ResultSet resultSet = new ResultSet();
      // When neither deferred settings property is requested, the returned ResultSet has no items
      // and no error, which lets requests for other properties pass through untouched.
      boolean isApplicable = isProviderApplicable(propertySpecs);

      if (isApplicable) {
         // Drops any requested object that is not a host profile reference, so the results below
         // hold only host profiles.
         ManagedObjectReference[] hosts = getManagedObjectReferences(entities,
               HostProfile.class.getSimpleName());

         DeferredHostSettingsSpec requestSpec = getDeferredHostSettingsSpecParameter(
               propertySpecs, DEFERRED_HOST_SETTINGS_PROPERTY);

         // Without a spec, or with a spec that names no hosts, every profile still gets an item,
         // but both of its values are null.
         if (!isProvidedSpecValid(requestSpec)) {
            resultSet = getEmptyResultSet(hosts);
         } else {

            resultSet = extractHostCustomizationsData(hosts, requestSpec);
         }

      }
      return resultSet;
   }

   private boolean isProviderApplicable(PropertySpec[] propertySpecs) {
      boolean isDeferredHostSettingsMetadataRequested =
            HostProfileUtils.isPropertyRequested(DEFERRED_HOST_SETTINGS_PROPERTY_METADATA,
                  propertySpecs);
      boolean isDeferredHostSettingsRequested =
            HostProfileUtils.isPropertyRequested(DEFERRED_HOST_SETTINGS_PROPERTY,
                  propertySpecs);

      return isDeferredHostSettingsRequested || isDeferredHostSettingsMetadataRequested;
   }

   /**
    * Fetches metadata for all profiles in one call and then builds each profile's item from its
    * paths, settings and descriptor. Per-profile faults are collected rather than thrown, so one
    * failing profile does not drop the others' items.
    */
   private ResultSet extractHostCustomizationsData(
         ManagedObjectReference[] hostProfiles,
         DeferredHostSettingsSpec requestSpec) {
      Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> hostProfilesMeta = null;
      Collection<ResultItem> profileResults = new ArrayList<ResultItem>();
      List<Exception> faults = new ArrayList<Exception>();
      ResultSet result = new ResultSet();

      // A failure here aborts the whole query: the result carries no items, only a composite error
      // made of a localized message followed by the underlying method fault.
      try {
         hostProfilesMeta = hostCustomizationsService.getHostProfilesMetadata(
               hostProfiles, requestSpec.hostApplyProfileWrapper);
      } catch (Exception e) {
         logger.error("Could not retrieve HostProfileMetadata for the target profiles", e);
         faults.add(new Exception(
               I18nUtil.getLocalizedString("error.readDeferredHostSettingsMetadata")));
         faults.add(MixedUtil.getMethodFault(e));
         result.error = new CompositeException(faults);

         return result;
      }

      for (ManagedObjectReference profileManagedObject : hostProfiles) {
         ProfileManager.HostProfileMetadata hostProfileMeta =
               hostProfilesMeta.get(profileManagedObject);

         // The relevant profile paths are built once per profile and shared by the settings
         // extraction and the metadata extraction below, so both see the same set of paths.
         Map<String, String> relevantProfilePaths =
               hostCustomizationsService.buildRelevantProfilePaths(
                     profileManagedObject, hostProfileMeta,
                     requestSpec.hostApplyProfileWrapper);
         HostCustomizationData hostCustomizationsData = getHostCustomizationData(
               profileManagedObject, hostProfileMeta, requestSpec,
               relevantProfilePaths);

         // The descriptor is built from the same user input map that produced the settings; an
         // empty map yields a null descriptor.
         TypeNodeDescriptor rootDescriptor = getDeferredHostSettingsMetadata(
               hostProfileMeta.policyMetadata, requestSpec.forceValidationOnHosts,
               relevantProfilePaths, hostCustomizationsData.getUserInputMap());
         faults.addAll(hostCustomizationsData.getFaults());

         ResultItem profileResult = createResultItem(profileManagedObject,
               hostCustomizationsData.getDeferredHostSettings(), rootDescriptor);

         profileResults.add(profileResult);
      }

      // An error is attached only when at least one profile reported a fault, and items are still
      // returned next to it.
      if (faults.size() > 0) {
         result.error = new CompositeException(faults);
      }

      result.items = profileResults
            .toArray(new ResultItem[profileResults.size()]);
      return result;
   }

   /**
    * Gives each profile an item whose data and metadata values are both null, so callers can still
    * match results to the profiles they asked for.
    */
   private ResultSet getEmptyResultSet(ManagedObjectReference[] hosts) {
      Collection<ResultItem> profileResults = new ArrayList<ResultItem>();
      ResultSet result = new ResultSet();

      for (ManagedObjectReference profileManagedObject : hosts) {
         ResultItem profileResult = createResultItem(profileManagedObject, null,
               null);
         profileResults.add(profileResult);
      }
      result.items = profileResults
            .toArray(new ResultItem[profileResults.size()]);
      return result;
   }

   /**
    * Each item always holds exactly two property values, data first and metadata second, even when
    * either value is null.
    */
   private ResultItem createResultItem(
         ManagedObjectReference profileManagedObject,
         DynamicObject[] deferredSettings, TypeNodeDescriptor rootDescriptor) {
      PropertyValue propertyData = buildPropertyValue(
            profileManagedObject, DEFERRED_HOST_SETTINGS_PROPERTY,
            deferredSettings);
      PropertyValue propertyMetadata = buildPropertyValue(
            profileManagedObject, DEFERRED_HOST_SETTINGS_PROPERTY_METADATA,
            rootDescriptor);

      return buildResultItem(profileManagedObject,
            new PropertyValue[] { propertyData, propertyMetadata });
   }

   /**
    * Chooses the source of a profile's customizations. A non-null formattedCustomizations, even an
    * empty string, takes the import path. Otherwise the settings are read from the server for the
    * hosts in forceValidationOnHosts. Any exception becomes a result with one fault, no settings
    * and an empty user input map.
    */
   private HostCustomizationData getHostCustomizationData(
         ManagedObjectReference profileManagedObject,
         ProfileManager.HostProfileMetadata hostProfileMeta,
         DeferredHostSettingsSpec requestSpec,
         Map<String, String> relevantProfilePaths) {
      HostCustomizationData hostCustomizationsData;

      try {
         if (null != requestSpec.formattedCustomizations) {
            hostCustomizationsData = importService.importHostCustomizations(
                  profileManagedObject, requestSpec, relevantProfilePaths,
                  hostProfileMeta.policyMetadata);
         } else {
            DeferredPolicyOptionData hostDeferredSettings =
                  getDeferredHostSettingsFromTheServer(
                        profileManagedObject,
                        requestSpec.forceValidationOnHosts,
                        requestSpec.isNewlyAssociatedProfile,
                        requestSpec.hostApplyProfileWrapper,
                        hostProfileMeta.policyMetadata);

            hostCustomizationsData = createExtractHostCustomizationsResult(
                  requestSpec.forceValidationOnHosts, hostDeferredSettings,
                  relevantProfilePaths, hostProfileMeta.policyMetadata);
         }
      } catch (Exception e) {
         logger.warn("Cannot retrieve deferred settings.", e);

         List<Exception> faults = new ArrayList<Exception>();
         faults.add(MixedUtil.getMethodFault(e));
         // Because the user input map here is empty, the metadata step returns a null descriptor
         // for this profile, while its fault still reaches the caller through getFaults.
         hostCustomizationsData = new ExtractHostCustomizationsResult(faults);
      }
      return hostCustomizationsData;
   }

   /**
    * Valid means a spec is present and names at least one host to validate against; for example, a
    * spec with an empty host array is treated as missing.
    */
   private boolean isProvidedSpecValid(DeferredHostSettingsSpec requestSpec) {

      return requestSpec != null && !ArrayUtils.isEmpty(requestSpec.forceValidationOnHosts);
   }

   /**
    * Turns the server's per-host answers into dynamic objects. When no host returned user input,
    * only the faults are kept, so settings come back as an empty array.
    */
   private HostCustomizationData createExtractHostCustomizationsResult(
         ManagedObjectReference[] hosts,
         DeferredPolicyOptionData hostDeferredSettings,
         Map<String, String> relevantProfilePaths,
         PolicyMetadata[] policiesMetadata) throws Exception {
      HostCustomizationData hostCustomizationsData;

      if (!hostDeferredSettings.getUserInputMap().isEmpty()) {

         // Host names are resolved once for all hosts and then looked up per host during
         // extraction.
         Map<ManagedObjectReference, String> hostEntityNameMap = hostCustomizationsService.
               createHostEntityNameMap(hosts);
         ArrayList<DynamicObject> resultList = extractHostSettings(hosts,
               policiesMetadata, relevantProfilePaths,
               hostDeferredSettings.getUserInputMap(), hostEntityNameMap);

         hostCustomizationsData =
               new ExtractHostCustomizationsResult(resultList, hostDeferredSettings);
      } else {
         hostCustomizationsData =
               new ExtractHostCustomizationsResult(hostDeferredSettings.getFaults());
      }
      return hostCustomizationsData;
   }

   /**
    * Chooses the reader per profile: the batch service when the profile has bulk answer files
    * enabled, and the sequence service otherwise. Both receive identical arguments and return the
    * same data type.
    */
   private DeferredPolicyOptionData getDeferredHostSettingsFromTheServer(
         final ManagedObjectReference profileManagedObject,
         final ManagedObjectReference[] hosts,
         final boolean isNewlyAssociatedProfile,
         final ProfileWrapper hostApplyProfileWrapper,
         final PolicyMetadata[] policiesMetadata)
            throws Exception {

      if (hostCustomizationsService.isBulkAnswerFileEnabled(profileManagedObject)) {
         return hostCustomizationBatchService.getDeferredHostSettings(
               profileManagedObject, hosts, isNewlyAssociatedProfile,
               hostApplyProfileWrapper, policiesMetadata);
      } else {
         return hostCustomizationSequenceService.getDeferredHostSettings(profileManagedObject,
               hosts, isNewlyAssociatedProfile, hostApplyProfileWrapper, policiesMetadata);
      }
   }

   /**
    * Walks hosts in the order given and appends the metadata of each host that has an entry in the
    * map; hosts without one are skipped. For example, with hosts h1 and h2 and only h1 in the map,
    * the descriptor lists only h1's properties.
    */
   private TypeNodeDescriptor getDeferredHostSettingsMetadata(PolicyMetadata[] policiesMetadata,
         ManagedObjectReference[] hosts, Map<String, String> relevantProfilePaths,
         Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> cachedResults) {
      // An empty map yields null instead of an empty descriptor, which matches the null metadata
      // value that getEmptyResultSet returns.
      if (cachedResults.isEmpty()) {
         return null;
      }

      ArrayList<PropertyNodeDescriptor> resultList = new ArrayList<PropertyNodeDescriptor>();
      DeferredPolicyOptionParameter[] deferredSettings;
      for (ManagedObjectReference host : hosts) {
         deferredSettings = cachedResults.get(host);
         if (deferredSettings != null) {
            hostCustomizationsService.extractDeferredSettingsMetadata(resultList, policiesMetadata,
                  relevantProfilePaths, deferredSettings);
         }
      }

      // Wraps all collected property descriptors in one type node named "array", which becomes the
      // value of the metadata property.
      TypeNodeDescriptor arrayDescriptor = new TypeNodeDescriptor();
      arrayDescriptor.name = "array";
      arrayDescriptor.properties = resultList
            .toArray(new PropertyNodeDescriptor[0]);

      return arrayDescriptor;
   }

   /**
    * Reads host customizations for one host profile and returns exactly one OperationResult, whose
    * entity is the profile. Rows come from imported text when formattedHostCustomizations is
    * non-empty and from the server otherwise. Faults from the reader are set as the error while
    * rows are still returned, and an exception sets the error and leaves no rows.
    */
   public OperationResult[] applyOnMultiEntity(final ManagedObjectReference[] entities,
         final ReadHostCustomizationsSpec spec) {
      // Rejects a spec without a host profile or an empty entity array; a single check covers both
      // cases, so the exception message mentions only the profile.
      if (spec.hostProfile == null || ArrayUtils.isEmpty(entities)) {
         throw new IllegalArgumentException("ReadHostCustomizations spec doesn't have host profile.");
      }
      ManagedObjectReference[] targetHosts = entities;
      // Only the first entity is examined: if it is a cluster, the cluster's hosts replace the
      // whole entity array and any further entities are ignored.
      if (entities[0].getType().equals(CLUSTER_TYPE)) {
         targetHosts = Util.getHostsForCluster(entities[0]);
      }

      OperationResult operationResult = new OperationResult();
     operationResult.entity = spec.hostProfile;

     try {
        Map<ManagedObjectReference, String> hostEntityNameMap = hostCustomizationsService.
              createHostEntityNameMap(targetHosts);
        DeferredPolicyOptionData newDeferredPolicyOptionsData;
        ProfileManager.HostProfileMetadata hostProfileMeta = getHostProfileMetadata(spec.hostProfile);
        List<HostCustomizationSetting> settings;
        // Passing null as the profile wrapper builds the paths from the stored profile alone.
        Map<String, String> relevantProfilePaths =
              hostCustomizationsService.buildRelevantProfilePaths(
                 spec.hostProfile, hostProfileMeta, null);
        Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionsBeforeImport = null;

        // Read host customization settings
        if (StringUtils.isNotEmpty(spec.formattedHostCustomizations)) {
           deferredPolicyOptionsBeforeImport = hostCustomizationsService.createDeferredPolicyOptionParameterMap(
              spec.currentHostCustomizations, hostEntityNameMap);
           newDeferredPolicyOptionsData = importService.importH5HostCustomizations(
              spec.hostProfile, targetHosts, spec.formattedHostCustomizations);
        } else {
           newDeferredPolicyOptionsData = getDeferredHostSettingsFromTheServer(
              spec.hostProfile, targetHosts,
              spec.isNewlyAssociatedProfile, null, hostProfileMeta.policyMetadata);
        }

        // Reader faults do not stop processing: the error is set, and the rows built below are
        // still returned in the same result.
        if (newDeferredPolicyOptionsData.getFaults().size() > 0) {
           operationResult.error = new CompositeException(newDeferredPolicyOptionsData.getFaults());
        }

        settings =
           hostCustomizationsService.createHostCustomizationSettingsData(hostProfileMeta.policyMetadata,
              relevantProfilePaths, newDeferredPolicyOptionsData.getUserInputMap(),
              deferredPolicyOptionsBeforeImport, hostEntityNameMap);

        operationResult.result = settings;
     } catch (Exception e) {
        logger.error("Could not read host customization setting.", e);
        operationResult.error = e;
     }

      return new OperationResult[] { operationResult };
   }

   /**
    * Asks for metadata of a single profile through the batch call with no profile wrapper and
    * returns that profile's entry from the map.
    */
   private ProfileManager.HostProfileMetadata getHostProfileMetadata(ManagedObjectReference hostProfile)
         throws Exception {
      ManagedObjectReference[] profileManagedObjects = new ManagedObjectReference[] { hostProfile };
      Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> hostProfilesMeta = null;
      hostProfilesMeta = hostCustomizationsService.getHostProfilesMetadata(
         profileManagedObjects, null);
       return hostProfilesMeta.get(hostProfile);
   }

   /**
    * Collects dynamic objects for hosts in the order given, each labelled with the host's resolved
    * name. A host with no entry in the user input map is logged and skipped instead of failing the
    * extraction.
    */
   private ArrayList<DynamicObject> extractHostSettings(
         final ManagedObjectReference[] hosts,
         final PolicyMetadata[] policiesMetadata,
         final Map<String, String> relevantProfilePaths,
         Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> cachedResults,
         Map<ManagedObjectReference, String> hostEntityNameMap) throws Exception {

      ArrayList<DynamicObject> resultList = new ArrayList<DynamicObject>();
      for (ManagedObjectReference host : hosts) {
         DeferredPolicyOptionParameter[] deferredParameters =
            cachedResults.get(host);
         String hostName = hostEntityNameMap.get(host);
         if (deferredParameters != null) {
            Collection<DynamicObject> result = hostCustomizationsService.extractDeferredHostSettings(hostName,
               policiesMetadata, relevantProfilePaths,
               deferredParameters, null);
            resultList.addAll(result);
         } else {
            logger.warn("Execute result is null for host: " + hostName);
         }
      }
      return resultList;
   }

   /**
    * Holds one profile's extracted settings, per-host user input and faults. Both constructors
    * replace a null map or list with an empty one, so callers can call isEmpty, get and addAll on
    * them without null checks.
    */
   private class ExtractHostCustomizationsResult implements HostCustomizationData {
      private final DynamicObject[] deferredHostSettings;
      private final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMap;
      private final List<Exception> faults;

      /**
       * Copies the list into an array and keeps the map and fault list from the reader as given,
       * replacing them with empty collections only when they are null.
       */
      ExtractHostCustomizationsResult(
            ArrayList<DynamicObject> resultList,
            DeferredPolicyOptionData deferredPolicyOptionData) {

         DynamicObject[] result = new DynamicObject[resultList.size()];
         deferredHostSettings = resultList.toArray(result);

         userInputMap = deferredPolicyOptionData.getUserInputMap() == null ?
               Collections.<ManagedObjectReference, DeferredPolicyOptionParameter[]>emptyMap() :
               deferredPolicyOptionData.getUserInputMap();

         faults = deferredPolicyOptionData.getFaults() == null ?
               Collections.<Exception>emptyList() :
               deferredPolicyOptionData.getFaults();
      }

      /**
       * Used when no settings could be produced: it holds no settings and no user input, and keeps
       * only the faults.
       */
      ExtractHostCustomizationsResult(List<Exception> faults) {
         this.deferredHostSettings = new DynamicObject[0];
         this.userInputMap = Collections.emptyMap();

         this.faults = faults == null ? Collections.<Exception>emptyList() : faults;
      }

      /* (non-Javadoc)
       * @see com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.HostCustomizationData#getDeferredHostSettings()
       */
      @Override
      public DynamicObject[] getDeferredHostSettings() {
         return deferredHostSettings;
      }

      /* (non-Javadoc)
       * @see com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.HostCustomizationData#getUserInputMap()
       */
      @Override
      public Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> getUserInputMap() {
         return userInputMap;
      }

      /* (non-Javadoc)
       * @see com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.HostCustomizationData#getFaults()
       */
      @Override
      public List<Exception> getFaults() {
         return faults;
      }

   }

   /**
    * Keeps only ManagedObjectReference entries whose type equals the given simple class name,
    * preserving their order. A null name keeps every reference, and other kinds of objects are
    * dropped.
    */
   private static ManagedObjectReference[] getManagedObjectReferences(
         Object[] entity, String simpleClassName) {
      List<ManagedObjectReference> entityList = new ArrayList<ManagedObjectReference>();

      for (Object managedObj : entity) {
         if (managedObj instanceof ManagedObjectReference) {
            ManagedObjectReference moRef = (ManagedObjectReference) managedObj;
            if (simpleClassName == null || simpleClassName.equals(moRef.getType())) {
               entityList.add(moRef);
            }
         }
      }
      return entityList.toArray(new ManagedObjectReference[entityList.size()]);
   }
}
