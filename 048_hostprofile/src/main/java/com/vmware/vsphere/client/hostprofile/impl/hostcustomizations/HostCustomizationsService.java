package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.AnswerFileValidationResultMap;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.HostProfileMetadata;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.MetadataTypes;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.PropertyValidationNode;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vsphere.client.hostprofile.data.DeferredSettingsValidationResult;
import com.vmware.vsphere.client.hostprofile.data.DeferredSettingsValidationResult.ValidationError;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationIntermediateValidationResult;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationSetting;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;
import com.vmware.vsphere.client.hostprofile.impl.PostProcessUtil;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.ProfilePathUtil;
import com.vmware.vsphere.client.hostprofile.util.Unwrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains methods providing low level data managing.
 */
public class HostCustomizationsService {
   private static final Log logger = LogFactory.getLog(HostCustomizationsService.class);

   /**
    * Key for messages that cannot be tied to a table row. They are shown as host-level errors
    * instead of being attached to a cell.
    */
   private static final String VALIDATION_ROOT_KEY = "validationRoot";
   /**
    * Used both as the property path suffix after the row key and as the property name on row
    * validation nodes, so the two must stay equal.
    */
   private static final String VALUE = "value";

   private final DeferredHostSettingsService deferredHostSettingsService;
   private final HostCustomizationsSettingsService hostCustomizationsSettingsService;
   private final QueryExecutor queryExecutor;

   /**
    * Dependencies are stored without null checks. A missing one fails only when the method that
    * delegates to it is called.
    */
   public HostCustomizationsService(QueryExecutor queryExecutor,
                                    DeferredHostSettingsService deferredHostSettingsService,
                                    HostCustomizationsSettingsService hostCustomizationsSettingsService) {
      this.queryExecutor = queryExecutor;
      this.deferredHostSettingsService = deferredHostSettingsService;
      this.hostCustomizationsSettingsService = hostCustomizationsSettingsService;
   }

   /**
    * Returns the host apply profile, either unwrapped from the given wrapper
    * or read from the host profile when it has been newly associated.
    *
    * @param profileRef the reference to the host profile for which to extract
    *                   the apply profile info
    * @param isNewlyAssociatedProfile indicates if a profile has been newly associated
    *                                 with the host
    * @param hostApplyProfileWrapper a ProfileWrapper containing the apply profile
    *                                info
    * @param policyMetadata metadata containing policy options information
    * @return the up to date host apply profile
    * @throws Exception
    */
   HostApplyProfile getHostApplyProfile(ManagedObjectReference profileRef, boolean isNewlyAssociatedProfile,
                                        ProfileWrapper hostApplyProfileWrapper,
                                        PolicyMetadata[] policyMetadata) throws Exception {
      // A supplied wrapper takes precedence over isNewlyAssociatedProfile. Only the unwrapped
      // profile is post-processed against the policy metadata. The profile read from the server is
      // returned as stored. When there is no wrapper and the profile is not newly associated, the
      // result is null, so callers must handle that case.
      if (hostApplyProfileWrapper != null) {
         HostApplyProfile applyProfile = Unwrapper.unwrap(hostApplyProfileWrapper);
         PostProcessUtil.postProcessProfile(applyProfile, policyMetadata);
         return applyProfile;
      } else if (isNewlyAssociatedProfile) {
         HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(profileRef);
         HostProfile.ConfigInfo profileCfg = (HostProfile.ConfigInfo) profile.getConfig();
         // The apply profile is taken as stored, without the policy metadata post-processing
         // applied to wrapped profiles.
         HostApplyProfile applyProfile = profileCfg.applyProfile;
         return applyProfile;
      }

      return null;
   }

   /**
    * Returns the host name for each of the host references
    *
    * @param hosts array of the managed object references of the hosts for which
    *              to retrieve the names for
    * @return map containing the host name for each of the host references
    * @throws Exception
    */
   public Map<ManagedObjectReference, String> createHostEntityNameMap(
                                              ManagedObjectReference[] hosts) throws Exception {
      Map<ManagedObjectReference, String> result = new HashMap<ManagedObjectReference, String>();

      // Empty or null input yields an empty map, never null.
      if (ArrayUtils.isEmpty(hosts)) {
         return result;
      }

      PropertyValue[] hostNames = getEntitiesName(hosts);
      if (hostNames == null) {
         return result;
      }

      for (PropertyValue hostName : hostNames) {
         // Each value must be a host reference paired with a String name, or the cast fails. If a
         // host appears twice, the last value overwrites the earlier one.
         result.put((ManagedObjectReference) hostName.resourceObject, (String)hostName.value);
      }

      return result;
   }

   /**
    * Returns the host profile policy metadata
    *
    * @param profileRef the reference to the host profile for which the metadata
    *                   should be returned
    * @return the host profile policy metadata
    * @throws Exception
    */
   public HostProfileMetadata getHostProfilePolicyMetadata(ManagedObjectReference profileRef) throws Exception {
      // Only policy metadata is requested, so the profile, category and component parts of the
      // result are not filled for wrapper building.
      return HostProfileUtils.getHostProfileMetadata(
               profileRef,
               new MetadataTypes[] { MetadataTypes.policy });
   }

   /**
    * Retrieves the name for a set of entities
    *
    * @param entities array of entity references for which to retrieve the names
    * @return array of {@link PropertyValue} holding information about each
    *         retrieved name
    * @throws Exception
    */
   PropertyValue[] getEntitiesName(ManagedObjectReference[] entities) throws Exception {
      // Returns null rather than an empty array for empty input, so callers must check for null.
      if (entities == null || entities.length == 0) {
         return null;
      }

      try {
         String[] properties = new String[] { "name" };
         PropertyValue[] propertyValues = queryExecutor.getProperties(entities, properties);
         return propertyValues;
      } catch (Exception e) {
         logger.error("The host name could not be retrieved", e);
         throw e;
      }
   }

   /**
    * Retrieves the name for a a single entity from the entity names array
    *
    * @param names array of {@link PropertyValue} holding information about
    *              entity names
    * @param entity the current entity
    * @return the name of the specified entity
    */
   String getEntityName(PropertyValue[] names, ManagedObjectReference entity) {
      if (names == null || entity == null) {
         return null;
      }
      for (PropertyValue name : names) {
         // The first entry for the entity with a String value wins. Entries with non-String values
         // are ignored.
         if (entity.equals(name.resourceObject) && name.value instanceof String) {
            return (String) name.value;
         }
      }
      return null;
   }

   /**
    * Retrieves the Host Profile Manager for a specified host
    *
    * @param hosts array of host references for which to retrieve the Host Profile
    *              Managers
    * @return the {@link ProfileManager} for the specified host
    * @throws Exception
    */
   public ProfileManager getProfileManager(ManagedObjectReference[] hosts) throws Exception {
      ProfileManager profileManager = null;

      // The first host whose server returns a profile manager wins. A failure for one host is
      // logged and the next host is tried. If every host fails, or the array is empty, a localized
      // exception is thrown. A null array throws before the loop starts.
      for (ManagedObjectReference host : hosts) {
         try {
            profileManager = HostProfileUtils.getProfileManager(host.getServerGuid());
            break;
         } catch (Exception e) {
            //This could be a non existent server, try with another one
            logger.warn("Can't get profile manager", e);
         }
      }

      if (profileManager == null) {
         String errMsg = I18nUtil.getLocalizedString("error.readHostConfigurations");
         throw new Exception(errMsg);
      }
      return profileManager;
   }

   /**
    * Checks if parallel operations are enabled on a given host.
    *
    * @param entity reference for the host on which the operation is enabled
    * @return true if parallel operations are enabled for this host and false otherwise
    * @throws Exception
    */
   public boolean isParallelOperationsEnabled(ManagedObjectReference entity) throws Exception {
      final String property = "isParallelOperationsEnabled";

      try {
         // Unboxing a null property value throws a NullPointerException, which is logged and
         // rethrown like any query failure.
         boolean isParallelOperationsEnabled = (Boolean) queryExecutor.getProperty(entity, property);
         return isParallelOperationsEnabled;
      } catch (Exception e) {
         logger.error("Can't retrieve '" + property + "' property", e);
         throw e;
      }
   }

   /**
    * Checks if the bulk answer file import is enabled for a given host
    *
    * @param entity reference for the host
    * @return true if bulk answer file import is enabled for this host and false
    *         otherwise
    * @throws Exception
    */
   public boolean isBulkAnswerFileEnabled(ManagedObjectReference entity) throws Exception {
      final String property = "isBulkAnswerFileEnabled";

      try {
         // Same unboxing rule as for the parallel operations flag: a missing value surfaces as an
         // exception, not as false.
         boolean isBulkAnswerFileEnabled = (Boolean) queryExecutor.getProperty(entity, property);
         return isBulkAnswerFileEnabled;
      } catch (Exception e) {
         logger.error("Can't retrieve '" + property + "' property", e);
         throw e;
      }
   }

   /**
    * Collects the validation results for the deferred host profile settings
    * of the hosts
    *
    * @param resultMap array of the validation results for each of the hosts
    * @return the general errors and the validation result for each host
    *
    */
   public HostCustomizationIntermediateValidationResult createValidationResult(
                 AnswerFileValidationResultMap[] resultMap) {
      List<Exception> generalErrors = new ArrayList<Exception>();
      Map<ManagedObjectReference, DeferredSettingsValidationResult> hostToValidationResult
                  = new HashMap<ManagedObjectReference, DeferredSettingsValidationResult>();

      // Null entries are skipped. A fault goes to the general errors, and that host gets no
      // per-host result. Entries with neither a fault nor a result are dropped. When the same host
      // appears twice, the later result replaces the earlier one.
      for (AnswerFileValidationResultMap result : resultMap) {
         if (result == null) {
            continue;
         }
         if (result.fault != null) {
            generalErrors.add(MixedUtil.getMethodFault(result.fault));
         } else if (result.getValidationResult() != null){
            DeferredSettingsValidationResult vr =
               new DeferredSettingsValidationResult(result.getValidationResult());
            hostToValidationResult.put(result.getHost(), vr);
         }
      }
      HostCustomizationIntermediateValidationResult result =
         new HostCustomizationIntermediateValidationResult();
      // genericErrors is left untouched when there were no faults, so it does not end up as an
      // empty list.
      if (!generalErrors.isEmpty()) {
         result.genericErrors = generalErrors;
      }
      // cachedResults is replaced with an empty map only when no host produced a result. Otherwise
      // it keeps the value the result object starts with.
      if (hostToValidationResult.isEmpty()) {
         result.cachedResults = new HashMap<>();
      }
      result.hostToValidationResult = hostToValidationResult;

      return result;
   }

   /**
    * Process the validation results of the deferred host profile settings of a host
    *
    * @param validationResult a {@link DeferredSettingsValidationResult} that holds
    *                         information about the validation errors
    * @param hostName name of the host for which the validation result is for
    * @param hostSettings array of the deferred host profile settings
    * @return the deferred settings field name as key and the list of validation
    *         messages as value
    */
   public Map<String, PropertyValidationNode> processValidationResults(
                                                       DeferredSettingsValidationResult validationResult,
                                                       String hostName,
                                                       DeferredPolicyOptionParameter[] hostSettings) {
      Map<String, PropertyValidationNode> validationMessages
         = new HashMap<String, PropertyValidationNode>();
      if (validationResult != null) {
         // A success status yields an empty map. needInput yields a single host-level message and
         // returns at once, so any per-field errors in the same result are not reported.
         if (!ExecuteResult.Status.success.toString().equals(validationResult.status)) {
            if (ExecuteResult.Status.needInput.toString().equals(validationResult.status)) {

               String errorMessage
                  = I18nUtil.getLocalizedString("deferredSettings.errors.generalError");
               addValidationMessage(validationMessages,
                                   VALIDATION_ROOT_KEY,
                                   null,
                                   getContextValidationMessage(hostName, errorMessage));

               return validationMessages;
            } else if (validationResult.errors != null) {
               for (ValidationError error : validationResult.errors) {
                  ProfilePropertyPath errorPath = error.path;
                  String property = null;
                  String policyId = null;
                  if (errorPath != null) {
                     DeferredPolicyOptionParameter failedParameter
                        = findFailedParameter(errorPath, hostSettings);

                     policyId = errorPath.policyId;
                     // A property key is resolved only when a setting with the same policy id
                     // exists and has at least one parameter. The explicit parameterId from the
                     // error path is preferred over the first parameter's key.
                     if (failedParameter != null && failedParameter.parameter.length > 0) {
                        if (errorPath.parameterId != null) {
                           property = errorPath.parameterId;
                        } else {
                           //In case the parameterId is absent we check the name of the first param.
                           property = failedParameter.parameter[0].getKey();
                        }
                     }
                  }
                  LocalizableMessage localizableMessage = error.message;
                  // error.message is dereferenced without a check, so every validation error must
                  // carry a message.
                  String errorMessage = LocalizationUtil.getLocalizedMessage(
                                         localizableMessage.getKey(),
                                         localizableMessage.getArg());
                  // Because property is set only inside the errorPath != null branch, errorPath
                  // cannot be null here. The row key combines host name, parameter key, policy id
                  // and profile path, so it must be built the same way as the row keys used by the
                  // grid.
                  if (property != null && policyId != null) {
                     //We assume that property and policyId will be present either together or missing.
                     String primaryKey = HostCustomizationsUtil.buildRowPrimaryKey(
                           hostName, property, policyId, errorPath.profilePath);
                     // For a primary key K the path becomes "[K].value", which addresses the value
                     // column of that row.
                     String fullPropertyPath = String.format("[%s].%s", primaryKey, VALUE);
                     addValidationMessage(validationMessages, fullPropertyPath, primaryKey, errorMessage);
                  } else {
                     logger.warn("Could not find failed property for policy: "
                           + (errorPath != null ? errorPath.policyId : null));
                     // Errors that cannot be tied to a row are grouped under the root key and
                     // prefixed with the host name for the generic error panel.
                     addValidationMessage(validationMessages,
                                          VALIDATION_ROOT_KEY,
                                          null,
                                          getContextValidationMessage(hostName, errorMessage));
                  }
               }
            }
         }
      }

      return validationMessages;
   }

   /**
    * Helper method for adding a validation error to the validation result map
    *
    * @param validationMessages map containing all the validation errors
    * @param validationPath full property path where the validation error occurred
    *                       (e.g. [primaryKey].value)
    * @param primaryKey key of the row where the validation error occurred
    * @param validationMessage the validation error message
    */
   private void addValidationMessage(
                                   Map<String, PropertyValidationNode> validationMessages,
                                   String validationPath,
                                   String primaryKey,
                                   String validationMessage) {
      // Messages for the same path accumulate in arrival order. propertyName and key are set only
      // when the node is created, and only for row errors, so the root node keeps them null.
      PropertyValidationNode validationNode = validationMessages.get(validationPath);

      if (validationNode == null) {
         validationNode = new PropertyValidationNode();
         if (primaryKey != null) {
            validationNode.propertyName = VALUE;
            validationNode.key = primaryKey;
         }
         validationNode.validationMessages = new String[] { validationMessage };
         validationMessages.put(validationPath, validationNode);
      } else {
         // The array grows by exactly one per message, so a node holding 2 messages becomes 3
         // after this call.
         String[] errors = new String[validationNode.validationMessages.length + 1];
         System.arraycopy(validationNode.validationMessages, 0, errors, 0,
                          validationNode.validationMessages.length);
         errors[errors.length - 1] = validationMessage;
         validationNode.validationMessages = errors;
      }
   }

   /**
    * Creates a localized error message to be displayed in generic error panel
    *
    * @param hostName the host name of to which the error is related
    * @param message contains primary information about the error
    * @return localized error message to be displayed in generic error panel
    */
   String getContextValidationMessage(String hostName, String message) {
      return I18nUtil.getLocalizedString("error.validateDeferredSettings", hostName, message);
   }

   /**
    * Gets the parameter with caused the last validation error
    *
    * @param errorPath deferred settings path specified in the validatoin result
    * @param hostSettings array with deferred host profile settings
    * @return the parameter with caused the last validation error
    */
   private DeferredPolicyOptionParameter findFailedParameter(
         ProfilePropertyPath errorPath, DeferredPolicyOptionParameter[] hostSettings) {
      if (errorPath == null || hostSettings == null) {
         return null;
      }
      for (DeferredPolicyOptionParameter hostSetting : hostSettings) {
         // The first setting whose policy id matches is returned. Every setting must have a
         // non-null inputPath and policyId, otherwise this throws. A null policy id in the error
         // path never matches.
         if (hostSetting.inputPath.policyId.equals(errorPath.policyId)) {
            return hostSetting;
         }
      }
      return null;
   }

   /**
    * Extracts the deferred policy options parameters for the specified host, tries to copy
    * the old value in case the user has entered value for the policy.
    *
    * @param hostName the host for which we are creating the deferred settings
    * @param policiesMetadata array with the metadata of the policies included
    *                         in the host profile
    * @param relevantProfilePaths map containing the paths in the host profile for
    *                             each of the policies
    * @param newDeferredSettings the current deferred settings for the host
    * @param oldDeferredSettings the previous deferred settings for the host (used
    *                            to copy the user input in case there is no default value
    *                            returned from the query)
    * @return deferred host profile settings for the host
    */
   public Collection<DynamicObject> extractDeferredHostSettings(
                            final String hostName,
                            final PolicyMetadata[] policiesMetadata,
                            final Map<String, String> relevantProfilePaths,
                            final DeferredPolicyOptionParameter[] newDeferredSettings,
                            final DeferredPolicyOptionParameter[] oldDeferredSettings) {
      return deferredHostSettingsService.extractDeferredHostSettings(
                        hostName,
                        policiesMetadata,
                        relevantProfilePaths,
                        newDeferredSettings,
                        oldDeferredSettings);
   }

   /**
    * Creates data that will be displayed as an intermediate representation of the
    * table rows.
    *
    * @param policiesMetadata array with the metadata of the policies included in
    *                         the host profile
    * @param relevantProfilePaths map containing the paths in the host profile for
    *                             each of the policies
    * @param userInputMap a {@link Map} of {@link ManagedObjectReference} objects
    *                     and {@link DeferredPolicyOptionParameter} arrays for each
    *                     host in the profile
    * @param userInputMapBeforeImport a {@link Map} of {@link ManagedObjectReference} objects
    *                                 and {@link DeferredPolicyOptionParameter} arrays for each
    *                                 host in the profile before the import was performed
    * @param hostEntityNameMap a {@link Map} of {@link ManagedObjectReference} objects and
    *                          {@link String} host names for each host in the profile
    * @return list containing {@link HostCustomizationSetting} objects that will create
    *         the table rows
    */
   public List<HostCustomizationSetting> createHostCustomizationSettingsData(
                     final PolicyMetadata[] policiesMetadata,
                     final Map<String, String> relevantProfilePaths,
                     final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMap,
                     final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMapBeforeImport,
                     final Map<ManagedObjectReference, String> hostEntityNameMap) {
      return hostCustomizationsSettingsService.createHostCustomizationSettingsData(
                  policiesMetadata,
                  relevantProfilePaths,
                  userInputMap,
                  userInputMapBeforeImport,
                  hostEntityNameMap);
   }

   /**
    * Creates data that will be used in the Host Customizations tab data grid
    *
    * @param resultList a list with {@link PropertyNodeDescriptor} objects
    * @param policiesMetadata array with the metadata of the policies included in
    *                         the host profile
    * @param relevantProfilePaths map containing the paths in the host profile for
    *                             each of the policies
    * @param params array with the user input for the deferred parameters
    */
   public void extractDeferredSettingsMetadata(
                     ArrayList<PropertyNodeDescriptor> resultList,
                     PolicyMetadata[] policiesMetadata,
                     Map<String, String> relevantProfilePaths,
                     DeferredPolicyOptionParameter[] params) {
      deferredHostSettingsService.extractDeferredSettingsMetadata(resultList, policiesMetadata,
            relevantProfilePaths, params);
   }

   /**
    * Creates a {@link Map} that contains user defined values for the deferred host
    * profile policies for each of the hosts in the profile
    *
    * @param rows array containing {@link HostCustomizationSetting} objects
    *             that will create the table rows
    * @param hostNames a {@link Map} of {@link ManagedObjectReference} objects and {@link String}
    *                  host names for each host in the profile
    * @return a {@link Map} of {@link ManagedObjectReference} objects and
    *         {@link DeferredPolicyOptionParameter} arrays for each host in the profile
    */
   public Map<ManagedObjectReference, DeferredPolicyOptionParameter[]>
   createDeferredPolicyOptionParameterMap(
                  final Object[] rows,
                  Map<ManagedObjectReference, String> hostNames) {
      Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptions
      = new HashMap<ManagedObjectReference, DeferredPolicyOptionParameter[]>();

      // Only hosts listed in hostNames get an entry. Hosts for which conversion returns null are
      // left out of the map.
      for (Entry<ManagedObjectReference, String> entity : hostNames.entrySet()) {
         DeferredPolicyOptionParameter[] deferredSettings
            = convertDeferredSettings(rows, entity.getValue());

         if (deferredSettings == null) {
            continue;
         }
         deferredPolicyOptions.put(entity.getKey(), deferredSettings);
      }

      return deferredPolicyOptions;
   }

   /**
    * Converts the value that user submitted in the UI to DeferredPolicyOptionParameter
    *
    * @param rowsData array holding user defined values for the deferred host
    *                         profile policies for each for the hosts in the profile
    * @param hostName the name of the host for which we are creating the
    *                 array of {@link DeferredPolicyOptionParameter}
    * @return array of {@link DeferredPolicyOptionParameter} that represent the
    *         specified host
    *
    */
   private DeferredPolicyOptionParameter[] convertDeferredSettings(Object[] rowsData, String hostName) {
      if (rowsData == null) {
         return null;
      }

      // The runtime array type selects the converter. Only an actual HostCustomizationSetting[]
      // goes to the settings service. Any other Object[] goes to the deferred settings service,
      // even one whose elements are HostCustomizationSetting instances.
      if (rowsData instanceof HostCustomizationSetting[]) {
         return hostCustomizationsSettingsService.createDeferredPolicyOptionParameter(
               (HostCustomizationSetting[]) rowsData, hostName);
      }

      // Rows of any type other than HostCustomizationSetting[] are handled here, and the result
      // may be null for a host, which the caller skips.
      return deferredHostSettingsService.createDeferredPolicyOptionParameter(rowsData, hostName);
   }

   /**
    * Creates map that contains information about the location of each of the policies
    *
    * @param profileRef the reference to the host profile for which we are
    *                   creating the policy paths
    * @param hostProfileMeta metadata of the host profile
    * @param profileWrapper a ProfileWrapper containing the host profile
    * @return map that contains information about the location of each of the policies
    */
   public Map<String, String> buildRelevantProfilePaths(ManagedObjectReference profileRef,
                                                        HostProfileMetadata hostProfileMeta,
                                                        ProfileWrapper profileWrapper) {
      // A failure to build the wrapper is logged and not thrown, including Errors, since Throwable
      // is caught. The null wrapper is then passed on to path extraction. hostProfileMeta is only
      // dereferenced on this branch, so it must be non-null when no wrapper is given.
      if (profileWrapper == null) {
         try {
            profileWrapper = ProfilePathUtil.buildProfileWrapper(profileRef,
                                                                 hostProfileMeta.profileMetadata,
                                                                 hostProfileMeta.policyMetadata,
                                                                 hostProfileMeta.profileCategoryMetadata,
                                                                 hostProfileMeta.profileComponentMetadata);
         } catch (Throwable e) {
            logger.warn("Profile wrapper cannot be built", e);
         }
      }

      // A ConcurrentHashMap rejects null keys and values, so path extraction must not store nulls
      // here.
      Map<String, String> relevantProfilePaths = new ConcurrentHashMap<String, String>();
      ProfilePathUtil.extractProfileParamsPaths(profileWrapper, relevantProfilePaths);
      return relevantProfilePaths;
   }


   /**
    * Retrieves the host profile metadata for the given profiles
    *
    * @param profileRefs array with the reference to the host profiles for which to
    *                   provide metadata
    * @param hostApplyProfileWrapper a ProfileWrapper containing the apply profile
    * @return map with the metadata of each host profile
    * @throws Exception
    */
   public Map<ManagedObjectReference, HostProfileMetadata> getHostProfilesMetadata(ManagedObjectReference[] profileRefs,
         ProfileWrapper hostApplyProfileWrapper) throws Exception {
      Map<ManagedObjectReference, HostProfileMetadata> hostProfilesMeta = null;

      // Without a wrapper, all four metadata types are fetched because buildRelevantProfilePaths
      // needs profile, category and component metadata to build one. When a wrapper exists, policy
      // metadata is enough.
      if (hostApplyProfileWrapper == null) {
         hostProfilesMeta = HostProfileUtils.getHostProfilesMetadata(
               profileRefs,
               new MetadataTypes[] {
                  MetadataTypes.profile,
                  MetadataTypes.policy,
                  MetadataTypes.category,
                  MetadataTypes.component });
      } else {
         hostProfilesMeta = HostProfileUtils.getHostProfilesMetadata(
               profileRefs,
               new MetadataTypes[] {
                  MetadataTypes.policy});
      }

      return hostProfilesMeta;
   }
}
