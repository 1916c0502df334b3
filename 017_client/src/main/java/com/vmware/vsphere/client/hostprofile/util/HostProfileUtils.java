package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.PasswordField;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigData;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for host profile work across one or more vCenter instances. Every service lookup
 * goes through getVcService, which throws rather than returning null.
 */
public class HostProfileUtils {

   private static final Log _logger = LogFactory.getLog(HostProfileUtils.class);
   private static final String ERROR_INVALID_VC = "error.invalidVc";
   private static final String ERROR_INVALID_VC_SERVICES = "error.invalidVcServices";
   public static final Version VERSION_5_1_0 = new Version("5.1.0");
   public static final Version VERSION_6_1_0 = new Version("6.1.0");
   public final static String PASSWORD_TYPE = "password";

   /**
    * Returns a reference to the Profile Manager
    *
    * @param serverGuid
    *           server GUID
    * @return the Profile Manager or null
    * @throws RuntimeException if connection to vCenter instance is broken
    */
   public static ProfileManager getProfileManager(String serverGuid) throws Exception {
      // getVcService throws a RuntimeException when no service exists for the guid, so vcService
      // is never null here.
      VcService vcService = getVcService(serverGuid);
      ServiceInstanceContent serviceContent = vcService.getServiceInstanceContent();
      if (serviceContent == null) {
         _logger.error("Could not retrieve ServiceInstanceContent");
         throw new RuntimeException(
               ModulesApiUtil.getString(ERROR_INVALID_VC_SERVICES));
      }

      ProfileManager profileManager = (ProfileManager) ManagedObjectUtil
            .getManagedObject(serviceContent.getHostProfileManager());
      return profileManager;
   }

   /**
    * Returns a reference to the ComplianceManager
    *
    * @param serverGuid
    *           server GUID
    * @return the ComplianceManager or null
    * @throws RuntimeException if connection to vCenter instance is broken
    */
   public static ComplianceManager getComplianceManager(
         String serverGuid) throws Exception {
      VcService vcService = getVcService(serverGuid);
      ServiceInstanceContent serviceContent = vcService.getServiceInstanceContent();
      if (serviceContent == null) {
         _logger.error("Could not retrieve ServiceInstanceContent");
         throw new RuntimeException(
               ModulesApiUtil.getString(ERROR_INVALID_VC_SERVICES));
      }

      ComplianceManager complianceManager = (ComplianceManager) ManagedObjectUtil
            .getManagedObject(serviceContent.getComplianceManager());
      return complianceManager;
   }

   /**
    * Gets a reference to {@link VcService} for the given entity.
    *
    * @param entityRef
    *           vCenter server entity
    * @return the vim service instance for the entity
    * @throws RuntimeException if vc service cannot be obtained
    */
   public static VcService getVcService(ManagedObjectReference entityRef) {
      return getVcService(entityRef.getServerGuid(), null);
   }

   /**
    * Gets a reference to {@link VcService} by the given vCenter server guid.
    *
    * @param serverGuid
    *           vCenter guid
    * @return the vim service instance for the entity
    * @throws RuntimeException if vc service cannot be obtained
    */
   public static VcService getVcService(String serverGuid) {
      return getVcService(serverGuid, null);
   }

   /**
    * Gets a reference to {@link VcService} by the given vCenter server guid and HttpSession.
    *
    * @param serverGuid
    *           vCenter guid
    * @param session
    *           session
    * @return the vim service instance for the entity
    * @throws RuntimeException if vc service cannot be obtained
    */
   public static VcService getVcService(String serverGuid, HttpSession session) {
      VcService service = VimSessionUtil.getService(serverGuid,
            session);
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         throw new RuntimeException(
               ModulesApiUtil.getString(ERROR_INVALID_VC));
      }
      return service;
   }

   /*
    * Return the type known by the FW that assosiates with the
    *  Java type passed as parameter.
    */
   public static String getResourceFWType(String clazz, Object value) {
      //Check the more specific case first
      if(value instanceof PasswordField) {
         // The value decides here, not clazz: a PasswordField maps to "password" whatever class
         // name is passed with it.
         return PASSWORD_TYPE;
      } else if(String.class.getName().equals(clazz)) {
         return "string";
      } else if(Integer.class.getName().equals(clazz)) {
         return "int";
      } else if(Boolean.class.getName().equals(clazz)) {
         return "boolean";
      } else if(Long.class.getName().equals(clazz)) {
         return "long";
      } else if(Float.class.getName().equals(clazz)) {
         return "float";
      } else {
         //Default to string
         _logger.warn("Unknown resource type: " + clazz);
         // Any other class name, null included, falls back to "string". The caller therefore
         // always gets one of the six names that convertResourceFWTypeValue accepts.
         return "string";
      }
   }

   /*
    * Converts the value represented as string to the type known by the FW
    */
   public static Object convertResourceFWTypeValue(String clazz, String value) {
      // clazz is a type name from getResourceFWType, not a Java class name. "password" wraps the
      // raw text in a PasswordField and skips the parsing below.
      if(PASSWORD_TYPE.equals(clazz)) {
         return new PasswordField(value);
      } else {
         try {
            if("string".equals(clazz)) {
               return value;
            } else if("int".equals(clazz)) {
               return new Integer(value);
            } else if("boolean".equals(clazz)) {
               // new Boolean yields true only for "true" in any letter case. Any other text, null
               // included, gives false rather than an error.
               return new Boolean(value);
            } else if("long".equals(clazz)) {
               return new Long(value);
            } else if("float".equals(clazz)) {
               return new Float(value);
            }
         } catch (NumberFormatException e) {
            // An unparseable number, such as "abc" for "int", is not rethrown. Control falls
            // through and the raw string is returned, so a numeric type name can still yield a
            // String.
            _logger.warn(String.format("convertResourceFWTypeValueToActualType: Can't convert %s value to type %s ", value, clazz));
         }
         //Default to string
         _logger.warn("Unknown resource type: " + clazz);
         // Reached both for unknown type names and for failed conversions, which is why the same
         // warning is logged in both cases.
         return value;
      }
   }

   /**
    * Returns a localized message from a LocalizableMessage object.
    *
    * @param localizableMessage the LocalizableMessage object
    * @return the localized message or an empty string if the LocalizableMessage is null
    */
   public static String getLocalizedMessage(LocalizableMessage localizableMessage) {
      // Falls back to the message's own text when the catalog has no entry for the key. A null
      // message yields "", never null.
      String localizedMessage = null;
      if(localizableMessage != null) {
         localizedMessage = LocalizationUtil.getLocalizedMessage(
               localizableMessage.getKey(), localizableMessage.getArg());
         if(localizedMessage == null) {
            localizedMessage = localizableMessage.getMessage();
            _logger.warn(String.format("No localization found for key: %s",
                  localizableMessage.getKey()));
         }
      } else {
         localizedMessage = "";
      }
      return localizedMessage;
   }

   /**
    * Returns the localized ParameterMetadata
    *
    * @param metadata the original, unlocalized ParameterMetadata
    * @return localized profile metadata
    */
   public static <T extends ParameterMetadata> T getLocalizedParameterMetadata(VcService service,
         T metadata) {
      // Mutates metadata in place and returns the same instance. Keys are the catalog prefix plus
      // a suffix: prefix "p" gives "p.label" and "p.summary". service is not consulted.
      String localizedLabel = LocalizationUtil
            .getLocalizedMessage(
                  metadata.id.messageCatalogKeyPrefix + ".label",
                  metadata.id.messageArg);
      metadata.id.label = localizedLabel;
      String localizedSummary = LocalizationUtil
            .getLocalizedMessage(
                  metadata.id.messageCatalogKeyPrefix + ".summary",
                  metadata.id.messageArg);
      metadata.id.summary = localizedSummary;
      return metadata;
   }

   public static <T extends ParameterMetadata> T getLocalizedParameterMetadata(
         T metadata) {
      // Same as the overload above, without the service parameter.
      String localizedLabel = LocalizationUtil
            .getLocalizedMessage(
                  metadata.id.messageCatalogKeyPrefix + ".label",
                  metadata.id.messageArg);
      metadata.id.label = localizedLabel;
      String localizedSummary = LocalizationUtil
            .getLocalizedMessage(
                  metadata.id.messageCatalogKeyPrefix + ".summary",
                  metadata.id.messageArg);
      metadata.id.summary = localizedSummary;
      return metadata;
   }

   /**
       * Returns the localized PolicyMetadata
       *
       * @param metadata the original, unlocalized PolicyMetadata
       * @return localized policy metadata
       */
      public static <T extends PolicyMetadata> T getLocalizedPolicyMetadata(VcService service,
          T metadata) {
          // Mutates and returns the given instance; keys are built as in
          // getLocalizedParameterMetadata.
          String localizedLabel = LocalizationUtil.getLocalizedMessage(
              metadata.id.messageCatalogKeyPrefix + ".label", metadata.id.messageArg);
          metadata.id.label = localizedLabel;
          String localizedSummary = LocalizationUtil.getLocalizedMessage(
              metadata.id.messageCatalogKeyPrefix + ".summary", metadata.id.messageArg);
      metadata.id.summary = localizedSummary;
          return metadata;
      }

   /**
    * Returns the localized PolicyMetadata
    *
    * @param metadata the original, unlocalized PolicyMetadata
    * @return localized policy metadata
    */
   public static <T extends PolicyMetadata> T getLocalizedPolicyMetadata(
       T metadata) {
       String localizedLabel = LocalizationUtil.getLocalizedMessage(
           metadata.id.messageCatalogKeyPrefix + ".label", metadata.id.messageArg);
       metadata.id.label = localizedLabel;
       String localizedSummary = LocalizationUtil.getLocalizedMessage(
           metadata.id.messageCatalogKeyPrefix + ".summary", metadata.id.messageArg);
   metadata.id.summary = localizedSummary;
       return metadata;
   }

   /**
    * Returns true if the value of this KeyAnyValue is relevant.
    *
    * We consider an String value relevant if it is not {@link StringUtils#isBlank(String)}.
    *
    * @param kav the KeyAnyValue
    * @return true if the value is of relevant type and has relevant data, false otherwise
    */
   public static boolean hasNonEmptyValue(KeyAnyValue kav) {

      // A null entry or a null value counts as empty. Only String values are checked for content:
      // "  " is empty, while Integer 0 or Boolean false counts as a value.
      if(kav != null && kav.getValue() != null) {
         if(kav.getValue() instanceof String && StringUtils.isBlank((String)kav.getValue())) {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * Return requested metadata for {@code hostProfile }
    *
    * @param hostProfileRef host profile MoRef
    * @param metadataTypes metadata types to retrieve
    * @return {@link HostProfileMetadata} with ProfileMetadata, ProfileCategoryMetadata,
    * ProfileComponentMetadata and PolicyMetadata
    *
    * @see #getHostProfilesMetadata(ManagedObjectReference[], MetadataTypes...)
    */
   public static ProfileManager.HostProfileMetadata getHostProfileMetadata(
         ManagedObjectReference hostProfileRef, ProfileManager.MetadataTypes... metadataTypes)
               throws Exception {
      // A null reference short-circuits to null. Otherwise the entry comes from the bulk lookup,
      // which stores one entry per reference.
      if (hostProfileRef == null) {
         return null;
      }

      return getHostProfilesMetadata(new ManagedObjectReference[]{hostProfileRef}, metadataTypes)
            .get(hostProfileRef);
   }

   /**
    *
    * Return requested metadata for {@code hostProfiles}
    *
    * @param hostProfilesRefs hosts profile MoRefs
    * @param metadataTypes metadata types to retrieve
    * @return map of {@link ManagedObjectReference} to {@link HostProfileMetadata} with ProfileMetadata,
    * ProfileCategoryMetadata, ProfileComponentMetadata and PolicyMetadata,
    */
   public static Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> getHostProfilesMetadata(
         final ManagedObjectReference[] hostProfilesRefs,
         final ProfileManager.MetadataTypes... metadataTypes) throws Exception {

      // This check runs before the empty-reference shortcut, so an empty metadataTypes throws even
      // when there is nothing to query.
      if (metadataTypes == null || metadataTypes.length == 0) {
         throw new RuntimeException("metadataTypes can't be empty!");
      }

      Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> result =
            new HashMap<ManagedObjectReference, ProfileManager.HostProfileMetadata>();

      // Nothing to query for null or empty input
      if (hostProfilesRefs == null || hostProfilesRefs.length == 0) {
         return result;
      }

      // Convert to string since Profile Manager expects string[]
      String[] metadataStringTypes = new String[metadataTypes.length];
      // Enum names are passed unchanged, e.g. MetadataTypes.policy becomes "policy".
      for (int i = 0; i < metadataTypes.length; i++) {
         metadataStringTypes[i] = metadataTypes[i].name();
      }

      // The list form serves the contains checks in the per-type fallback.
      List<ProfileManager.MetadataTypes> metadataTypesList = Arrays.asList(metadataTypes);
      // Group by VCs since queryMetadata is available on specific ones
      Map<String, Collection<ManagedObjectReference>> hostProfilesRefsByVc = groupEntitiesByVc(
            Arrays.asList(hostProfilesRefs));

      // Each vCenter gets its own ProfileManager and version check. References from different
      // vCenters are never mixed in one query.
      for (String vcServerGuid : hostProfilesRefsByVc.keySet()) {

         // Find if VC is supporting queryMetadata
         ManagedObjectReference vcRef = ManagedObjectUtil.getRootFolder(vcServerGuid);
         ProfileManager profileManager = HostProfileUtils.getProfileManager(vcServerGuid);

         // ManagedObjectReferences related to vcRef
         ManagedObjectReference[] vcHostProfilesRefs = hostProfilesRefsByVc.get(vcServerGuid)
               .toArray(new ManagedObjectReference[0]);
         ProfileManager.HostProfileMetadata[] vcHostProfilesMeta = null;
         if(HostProfileUtils.isVc65OrLater(vcRef)) {
            try {
               vcHostProfilesMeta = profileManager
                     .queryMetadata(vcHostProfilesRefs, metadataStringTypes);
               // Results are matched to references by position, so the returned array is taken to
               // be in request order.
               for (int i = 0; i < vcHostProfilesRefs.length; i++) {
                  ManagedObjectReference vcHostProfileRef = vcHostProfilesRefs[i];
                  result.put(vcHostProfileRef, vcHostProfilesMeta[i]);
               }
            } catch (Exception e) {
               // If queryMetadata throws, vcHostProfilesMeta stays null and the per-type fallback
               // below fills this vCenter's entries instead of aborting the whole lookup.
               _logger.error("profileManager.queryMetadata(...) throws error: ", e);
            }
         }

         // vc version is older than 6.1.0 or queryMetadata failed, retrieve using old api
         if(vcHostProfilesMeta == null) {
                // Also runs when the version check is false. Exceptions raised here are not caught
                // and propagate to the caller.
                extractHostProfileMetaData(result, metadataTypesList, profileManager, vcHostProfilesRefs);
         }

      }

      return result;
   }

   /**
    * Places the error objects in the corresponding ProfileWrapper's error fields.
    *
    * @param hostProfile the HostProfile
    * @param profileMetadata the related ProfileMetadata. Used to localize the error strings.
    * @param policyMetadata the related PolicyMetadata. Used to localize the error strings.
    * @param updateFailed the ProfileUpdateFailed error object containing the errors per policy/profile
    * @param preProcess if false, shallow copies of the objects will be returned, containing
    * only the modified fields
    * @return the processed profile wrapper, or null if processing failed
    */
   public static ProfileWrapper placeErrorsInProfileTree(HostApplyProfile hostProfile,
         ProfileMetadata[] profileMetadata, PolicyMetadata[] policyMetadata,
         ProfileUpdateFailed updateFailed, boolean preProcess) {
      // Any exception during processing is logged and turned into a null result, so callers must
      // handle null.
      try {
         ProfileProcessor errorProcessor = ProfileProcessor.newErrorInstance(profileMetadata,
               policyMetadata, updateFailed, preProcess);
         return errorProcessor.process(hostProfile);
      } catch (Exception e) {
         _logger.error("mergeProfileWithErrors failed", e);
         return null;
      }
   }

   /**
    * Issues up to four queries per profile, one per requested type. Types that were not requested
    * leave their fields null in the metadata object.
    */
   private static void extractHostProfileMetaData(Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> result, List<ProfileManager.MetadataTypes> metadataTypesList, final ProfileManager profileManager, final ManagedObjectReference[] hostProfilesRefs) {
      // Query each metadata type separately with the older methods
      for (int i = 0; i < hostProfilesRefs.length; i++) {
         ManagedObjectReference vcHostProfileRef = hostProfilesRefs[i];
         ProfileManager.HostProfileMetadata vcHostProfileMetadata =
                 new ProfileManager.HostProfileMetadata();
         if(metadataTypesList.contains(ProfileManager.MetadataTypes.profile)) {
            vcHostProfileMetadata.profileMetadata =
                     profileManager.queryProfileMetadata(null, vcHostProfileRef);
         }
         if(metadataTypesList.contains(ProfileManager.MetadataTypes.policy)) {
            vcHostProfileMetadata.policyMetadata =
                     profileManager.queryPolicyMetadata(null, vcHostProfileRef);
         }                  if(metadataTypesList
                 .contains(ProfileManager.MetadataTypes.category)) {
            vcHostProfileMetadata.profileCategoryMetadata =
                     profileManager.queryProfileCategoryMetadata(null, vcHostProfileRef);
         }                  if(metadataTypesList
                 .contains(ProfileManager.MetadataTypes.component)) {
            vcHostProfileMetadata.profileComponentMetadata =
                     profileManager.queryProfileComponentMetadata(null, vcHostProfileRef);
         }                  result.put(vcHostProfileRef, vcHostProfileMetadata);
      }
   }

   /**
    * Split {@code entites} collection by vc guid, returning a map of vc guid
    * to entities.
    *
    * @param entities collection of entities
    * @return map from vc guid to entities
    */
   public static Map<String, Collection<ManagedObjectReference>> groupEntitiesByVc(
         Collection<ManagedObjectReference> entities) {
      // LinkedHashMap keeps vCenters in order of first appearance, and LinkedList keeps each
      // vCenter's entities in input order. Duplicates are kept, and a null server guid becomes a
      // null key.
      Map<String, Collection<ManagedObjectReference>> result = new LinkedHashMap<String, Collection<ManagedObjectReference>>();
      for (ManagedObjectReference entity : entities) {
         String serverGuid = entity.getServerGuid();
         Collection<ManagedObjectReference> vcEntities = result.get(serverGuid);
         if (vcEntities == null) {
            vcEntities = new LinkedList<ManagedObjectReference>();
            result.put(serverGuid, vcEntities);
         }
         vcEntities.add(entity);
      }
      return result;
   }

   /**
    *
    * @param property
    *           the property name to search
    * @param properties
    *           the requested property specs
    * @return {@code true} if {@code property} is between {@code properties}
    *         otherwise {@code false}
    */
   public static boolean isPropertyRequested(String property,
         PropertySpec[] properties) {
      // Matches are exact and case-sensitive against every name in every spec; the first hit
      // returns.
      for (PropertySpec propertySpec : properties) {
         for (String prop : propertySpec.propertyNames) {
            if (property.equals(prop)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns true if a vcEntity is part of a vCenter Server that is at least of version 5.1.0
    *
    * @param vcEntity
    * @return
    * @throws Exception
    */
   public static boolean isVc51OrLater(ManagedObjectReference vcEntity) throws Exception {
      return isVcVersionGte(vcEntity, VERSION_5_1_0);
   }

   /**
    * Returns true if a vcEntity is part of a vCenter Server that is at least of version 6.1.0
    *
    * @param vcEntity
    * @return
    * @throws Exception
    */
   public static boolean isVc65OrLater(ManagedObjectReference vcEntity) throws Exception {
      return isVcVersionGte(vcEntity, VERSION_6_1_0);
   }

   /**
    * Checks if the vc is equal to or has a newer version
    * @param vcEntity The vc entity to check
    * @param targetVersion The version of which to check
    * @return True if the version is equal to or newer
    * @throws Exception
    */
   public static boolean isVcVersionGte(ManagedObjectReference vcEntity, Version targetVersion) throws Exception {
      VcService service = HostProfileUtils.getVcService(vcEntity);
      // The entity's server guid selects the vCenter, and its reported version string is parsed
      // and compared. A vCenter reporting exactly the target version passes.
      Version vcVersion = new Version(service.getServiceVersion());

      return vcVersion.compareTo(targetVersion) >= 0;
   }

   /**
    * Returns a HostApplyConfigData object based on the
    * ProfileManager.ApplyHostConfigSpec object
    *
    * @param applyHostConfigSpec
    * @return
    */
   public static HostApplyConfigData createHostApplyConfigData(ProfileManager.ApplyHostConfigSpec applyHostConfigSpec) {

      // A null task list and a null requirement list both become empty arrays, so consumers of
      // HostApplyConfigData never see null there.
      LocalizableMessage[] messages = applyHostConfigSpec.taskDescription == null ? new LocalizableMessage[0]
            : applyHostConfigSpec.taskDescription;

      String[] tasks = new String[messages.length];

      for (int i = 0; i < tasks.length; i++) {
         LocalizableMessage message = messages[i];
         tasks[i] = LocalizationUtil.getLocalizedMessage(message.getKey(), message.getArg());

      }

      final HostApplyConfigData hostApplyConfig = new HostApplyConfigData();
      hostApplyConfig.remediationTasks = tasks;

      if (applyHostConfigSpec.taskListRequirement == null) {
         hostApplyConfig.remediationRequirements = new String[0];
      } else {
         hostApplyConfig.remediationRequirements = applyHostConfigSpec.taskListRequirement;
      }

      hostApplyConfig.executeResultWrapper = new ExecuteResultWrapper(applyHostConfigSpec);
      hostApplyConfig.hostRef = applyHostConfigSpec.getHost();
      hostApplyConfig.error = MixedUtil.getMethodFault(applyHostConfigSpec.getFaultData());
      hostApplyConfig.executeResultErrors = getExecuteErrorMessages(applyHostConfigSpec.getStatus(),
         applyHostConfigSpec.getError());
      return hostApplyConfig;
   }

   /**
    * Return array of user friendly localized errors which are the cause for the ApplyHostConfigSpec's
    * status in case the status is not 'success'.
    *
    * @param status applyHostConfigSpec's status
    * @param errors ExecuteResults errors from Execute call
    * @return localized user friendly message describing the cause why
    * the ApplyHostConfigSpecs' status it not 'success' or empty array if the status is 'sucess'
    */
   private static String[] getExecuteErrorMessages(String status, ExecuteResult.ExecuteError[] errors) {
      // Success short-circuits to an empty array even when errors were passed. Any other status,
      // null included, falls through.
      if (ExecuteResult.Status.success.toString().equals(status)) {
         // If Success, there is no message.
         return new String[0];
      }
      List<String> errorMessages = new ArrayList<String>();

      // needInput puts a generic notice first, ahead of the per-error messages.
      if (ExecuteResult.Status.needInput.toString().equals(status)) {
         errorMessages.add(ModulesApiUtil.getString("deferredSettings.executeErrorsNeedInput"));
      }

      if (!ArrayUtils.isEmpty(errors)) {
         for (ExecuteResult.ExecuteError executeError : errors) {
            // Null errors and errors without a message are skipped, so the result can be shorter
            // than errors.
            if (executeError == null || executeError.message == null) {
               continue;
            }

            String errorMessage = LocalizationUtil.getLocalizedMessage(executeError.message.getKey(),
               executeError.message.getArg());
            errorMessages.add(errorMessage);
         }
      }

      // For example, status needInput with two usable errors gives three strings.
      return errorMessages.toArray(new String[errorMessages.size()]);
   }
}
