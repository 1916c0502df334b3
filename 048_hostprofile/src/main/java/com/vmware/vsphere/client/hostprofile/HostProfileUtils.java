package com.vmware.vsphere.client.hostprofile;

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
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigData;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.impl.ProfileProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for manipulating HostProfileModels
 */
public class HostProfileUtils {

   private static final Log _logger = LogFactory.getLog(HostProfileUtils.class);

   /**
    * Both getLocalizedString overloads read this bundle, and they load it through this class's
    * class loader.
    */
   private static final String RESOURCE_BUNDLE_NAME = "HostProfileService";

   private static final String ERROR_INVALID_VC = "error.invalidVc";

   private static final String ERROR_INVALID_VC_SERVICES = "error.invalidVcServices";

   // 5.1.0
   public static final Version VERSION_5_1_0 = new Version("5.1.0");

   // 6.1.0
   public static final Version VERSION_6_1_0 = new Version("6.1.0");


   /** Gets the host profile manager of the given VC. */
   public static ProfileManager getProfileManager(String serverGuid)
         throws Exception {
      // getVcService throws when no service exists for the GUID, so vcService is never null below.
      VcService vcService = getVcService(serverGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      // A missing ServiceInstanceContent fails the call with a localized invalid-services error
      // instead of returning a null manager.
      if (content == null) {
         _logger
               .error("Could not retrieve ServiceInstanceContent");
         throw new RuntimeException(
               getLocalizedString(ERROR_INVALID_VC_SERVICES));
      }
      ProfileManager manager =
            ManagedObjectUtil.getManagedObject(content.getHostProfileManager());
      return manager;
   }

   /** Gets the compliance manager of the given VC. */
   public static ComplianceManager getComplianceManager(String serverGuid)
         throws Exception {
      VcService vcService = getVcService(serverGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      if (content == null) {
         _logger
               .error("Could not retrieve ServiceInstanceContent");
         throw new RuntimeException(
               getLocalizedString(ERROR_INVALID_VC_SERVICES));
      }
      ComplianceManager manager =
            ManagedObjectUtil.getManagedObject(content.getComplianceManager());
      return manager;
   }

   /**
    * The reference must be non-null. Only its server GUID is used, and no HTTP session is passed.
    */
   public static VcService getVcService(ManagedObjectReference ref) {
      return getVcService(ref.getServerGuid(), null);
   }

   public static VcService getVcService(String serverGuid) {
      return getVcService(serverGuid, null);
   }

   public static VcService getVcService(String serverGuid, HttpSession pSession) {
      VcService vcService = VimSessionUtil.getService(serverGuid, pSession);
      // This method never returns null. Callers dereference the result without checking.
      if (vcService == null) {
         _logger.error("Could not retrieve VcService");
         throw new RuntimeException(getLocalizedString(ERROR_INVALID_VC));
      }
      return vcService;
   }

   public static final String PASSWORD_TYPE = "password";

   /**
    * Resource FW defines following types:
    * 
    * <pre>
    * string  - for all java string based types
    * int     - for all java int based types
    * boolean - for all java boolean based types
    * long    - for all java long based types
    * float   - for all java float based types
    * password- for all java modeled PasswordField DOs
    * </pre>
    *
    * @param clazz to be converted
    * @return returns string representation of class value
    */
   public static String getResourceFWType(String clazz, Object obj) {
      // obj is checked before clazz, so a PasswordField value maps to "password" whatever class
      // name comes with it.
      if (obj instanceof PasswordField) {
         return PASSWORD_TYPE;
      } else if (String.class.getName().equals(clazz)) {
         return "string";
      } else if (Integer.class.getName().equals(clazz)) {
         return "int";
      } else if (Boolean.class.getName().equals(clazz)) {
         return "boolean";
      } else if (Long.class.getName().equals(clazz)) {
         return "long";
      } else if (Float.class.getName().equals(clazz)) {
         return "float";
      }

      // Any unmatched name, null included, defaults to "string" after a warning.
      _logger.warn("Unknown resource type: " + clazz);
      return "string";
   }

   /**
    * Converts value of the given class from string to appropriate type
    *
    * @param clazz resource FW type of the value
    * @param valueStr value to be converted
    * @return the converted value, or the given string if it can't be converted
    */
   public static Object convertResourceFWTypeValue(String clazz, String valueStr) {
      // Passwords are wrapped before the try block because wrapping involves no parsing.
      if (PASSWORD_TYPE.equals(clazz)) {
         return new PasswordField(valueStr);
      }

      try {
         if ("string".equals(clazz)) {
            return valueStr;
         } else if ("int".equals(clazz)) {
            // For example, "42" gives Integer 42. "4x2" throws NumberFormatException, which is
            // caught below, and the raw string is returned.
            return new Integer(valueStr);
         } else if ("boolean".equals(clazz)) {
            // The Boolean constructor never throws. "TRUE" gives true, and any other text, "yes"
            // included, gives false.
            return new Boolean(valueStr);
         } else if ("long".equals(clazz)) {
            return new Long(valueStr);
         } else if ("float".equals(clazz)) {
            return new Float(valueStr);
         }
      } catch (NumberFormatException e) {
         _logger.warn(String.format("convertResourceFWTypeValueToActualType: Can't convert %s" +
               " value to type %s ", valueStr, clazz));
      }
      // This line is reached both for unknown type names and for failed parses. The caller then
      // gets the original String back, so the result type must be checked before casting.
      _logger.warn("Unknown resource type: " + clazz);
      return valueStr;
   }

   /**
    * Gets localized message from the service catalog
    *
    * @param key to look for in the catalog
    */
   public static String getLocalizedString(String key) {
      String msg = ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
            HostProfileUtils.class.getClassLoader());
      return msg;
   }

   /**
    * Gets localized message from the service's catalog. Use the supplied args
    * as parameters to the message.
    *
    * @param key to look for in the catalog
    * @return String representing the localized message
    */
   public static String getLocalizedString(String key, String... args) {
      String msg = ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args,
            HostProfileUtils.class.getClassLoader());
      return msg;
   }

   /**
    * Gets localized message from the service's catalog. Use the arguments from the supplied
    * LocalizableMessage as parameters to the message.
    * 
    * @param localizableMessage
    * @return String representing the localized message
    * @see {@link LocalizationUtil#getLocalizedMessage(String, String[])}
    */
   public static String getLocalizedMessage(LocalizableMessage localizableMessage) {
      String localizedMessage = null;
      // A null message yields "" rather than null.
      if (localizableMessage != null) {
         localizedMessage = LocalizationUtil.getLocalizedMessage(localizableMessage.getKey(),
               localizableMessage.getArg());
         // When the catalog has no entry for the key, the message text carried in the
         // LocalizableMessage is used instead.
         if (localizedMessage == null) {
            localizedMessage = localizableMessage.getMessage();
            _logger.warn(String.format("No localization found for key: %s", localizableMessage
                  .getKey()));
         }
      } else {
         localizedMessage = "";
      }
      return localizedMessage;
   }

   /**
    * Constructs localized parameter metadata from the supplied metadata
    *
    * @param vcService VC service
    * @param parameterMetadata parameter metadata to be localized
    * @return localized parameter metadata
    */
   public static <T extends ParameterMetadata> T getLocalizedParameterMetadata(
         VcService vcService, T parameterMetadata) {
      // Keys are the prefix plus ".label" and ".summary", e.g. prefix "p" gives "p.label" and
      // "p.summary". The argument's id is updated in place, and the same instance is returned.
      String label =
            LocalizationUtil
                  .getLocalizedMessage(parameterMetadata.id.messageCatalogKeyPrefix + ".label",
                        parameterMetadata.id.messageArg);
      parameterMetadata.id.label = label;
      String summary =
            LocalizationUtil.getLocalizedMessage(parameterMetadata.id.messageCatalogKeyPrefix
                  + ".summary", parameterMetadata.id.messageArg);
      parameterMetadata.id.summary = summary;
      return parameterMetadata;
   }

   /**
    * Constructs localized parameter metadata DO from model
    *
    * @param parameterMetadata parameter metadata to be localized
    * @return localized parameter metadata
    */
   public static <T extends ParameterMetadata> T getLocalizedParameterMetadata(
         T parameterMetadata) {
      // This uses the same key scheme and in-place update as the overload above.
      String label =
            LocalizationUtil
                  .getLocalizedMessage(parameterMetadata.id.messageCatalogKeyPrefix + ".label",
                        parameterMetadata.id.messageArg);
      parameterMetadata.id.label = label;
      String summary =
            LocalizationUtil.getLocalizedMessage(parameterMetadata.id.messageCatalogKeyPrefix
                  + ".summary", parameterMetadata.id.messageArg);
      parameterMetadata.id.summary = summary;
      return parameterMetadata;
   }

   /**
    * Constructs localized policy metadata from model
    *
    * @param vcService VC service
    * @param policyMetadata policy metadata to be localized
    * @return localized policy metadata
    */
   public static <T extends PolicyMetadata> T getLocalizedPolicyMetadata(VcService vcService,
         T policyMetadata) {
      // This uses the same ".label"/".summary" key scheme and in-place update as the parameter
      // variant.
      String label =
            LocalizationUtil.getLocalizedMessage(policyMetadata.id.messageCatalogKeyPrefix
                  + ".label", policyMetadata.id.messageArg);
      policyMetadata.id.label = label;
      String summary =
            LocalizationUtil.getLocalizedMessage(policyMetadata.id.messageCatalogKeyPrefix
                  + ".summary", policyMetadata.id.messageArg);
      policyMetadata.id.summary = summary;
      return policyMetadata;
   }

   /**
    * Constructs localized policy metadata DO from model
    *
    * @param policyMetadata policy metadata to be localized
    * @return localized policy metadata
    */
   public static <T extends PolicyMetadata> T getLocalizedPolicyMetadata(T policyMetadata) {
      // This uses the same key scheme and in-place update as the overload above.
      String label =
            LocalizationUtil.getLocalizedMessage(policyMetadata.id.messageCatalogKeyPrefix
                  + ".label", policyMetadata.id.messageArg);
      policyMetadata.id.label = label;
      String summary =
            LocalizationUtil.getLocalizedMessage(policyMetadata.id.messageCatalogKeyPrefix
                  + ".summary", policyMetadata.id.messageArg);
      policyMetadata.id.summary = summary;
      return policyMetadata;
   }

   /**
    * Checks whether the given string is null or empty.
    */
   public static boolean isNullOrEmpty(String str) {
      // Whitespace-only strings such as "  " count as empty.
      return (str == null || str.trim().equals(""));
   }

   /**
    * Checks whether the given map is null or empty.
    */
   public static boolean isNullOrEmpty(Map<?, ?> map) {
      return map == null || map.size() == 0;
   }

   /**
    * Checks whether the given key-any-value contains non-null and non-empty value.
    *
    * @param keyAnyValue
    * @return false if contains null or empty value, otherwise - true.
    */
   public static boolean hasNonEmptyValue(KeyAnyValue keyAnyValue) {
      if (keyAnyValue == null || keyAnyValue.getValue() == null) {
         return false;
      }

      // Check whether the string is empty, otherwise, just return true, since we don't know
      // what data object we have to deal with.
      if (keyAnyValue.getValue() instanceof String
            && HostProfileUtils.isNullOrEmpty((String) keyAnyValue.getValue())) {
         return false;
      }

      // The object is non-null, so has non-empty value.
      return true;
   }

   /**
    * Gets the host profile metadata.
    */
   public static ProfileManager.HostProfileMetadata getHostProfileMetadata(
         ManagedObjectReference hostProfileRef,
         ProfileManager.MetadataTypes... metaTypesArray) throws Exception {
      // This check runs before any metadata-type check, so a null reference returns null even when
      // no types are given.
      if (hostProfileRef == null) {
         return null;
      }

      Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> result = HostProfileUtils
            .getHostProfilesMetadata(new ManagedObjectReference[] { hostProfileRef }, metaTypesArray);
      // The result is null if no entry was stored for this reference.
      return result.get(hostProfileRef);
   }

   /**
    * Gets the host profiles metadata.
    */
   public static Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> getHostProfilesMetadata(
         ManagedObjectReference[] hostProfilesRefs,
         ProfileManager.MetadataTypes... metaTypesArray) throws Exception {
      // This check runs before the references are inspected, so empty types throw even for a null
      // or empty reference array.
      if (metaTypesArray == null || metaTypesArray.length == 0) {
         throw new RuntimeException("metadataTypes can't be empty!");
      }

      // The map is keyed by reference, so duplicate references in the input end up as a single
      // entry.
      Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> result = 
            new HashMap<ManagedObjectReference, ProfileManager.HostProfileMetadata>();
      if (hostProfilesRefs == null || hostProfilesRefs.length == 0) {
         return result;
      }

      // The aggregated call takes the enum constant names as strings. The per-profile fallback
      // uses the list form for its contains checks.
      String[] metaTypes = new String[metaTypesArray.length];
      for (int i = 0; i < metaTypesArray.length; i++) {
         metaTypes[i] = metaTypesArray[i].name();
      }
      List<ProfileManager.MetadataTypes> metaTypesList = Arrays.asList(metaTypesArray);
      // Each reference is queried on the VC named by its server GUID, so calls are made once per
      // VC group.
      Map<String, Collection<ManagedObjectReference>> hostProfilesRefsByVc = groupEntitiesByVc(Arrays
            .asList(hostProfilesRefs));
      String vcServerGuid = null;
      ManagedObjectReference vcRef = null;
      ProfileManager profileManager = null;
      for (String vcServerGuidTmp : hostProfilesRefsByVc.keySet()) {
         vcServerGuid = vcServerGuidTmp;
         // The root folder reference is used only for the version check below.
         vcRef = ManagedObjectUtil.getRootFolder(vcServerGuid);
         profileManager = getProfileManager(vcServerGuid);
         ManagedObjectReference[] vcHostProfilesRefs = hostProfilesRefsByVc.get(vcServerGuid)
               .toArray(new ManagedObjectReference[] {});
         ProfileManager.HostProfileMetadata[] vcHostProfilesMeta = null;

         // Use the aggregated queryMetadata(...) call only on newer VCs.
         if (isVc65OrLater(vcRef)) {
            try {
               // The response is read by position, so element i belongs to vcHostProfilesRefs[i].
               vcHostProfilesMeta = profileManager.queryMetadata(vcHostProfilesRefs, metaTypes);
               for (int i = 0; i < vcHostProfilesRefs.length; i++) {
                  result.put(vcHostProfilesRefs[i], vcHostProfilesMeta[i]);
               }
            } catch (Exception e) {
               // The error is only logged. If the call itself threw, vcHostProfilesMeta is still
               // null, and the per-profile fallback below runs.
               _logger.error("profileManager.queryMetadata(...) throws error: ", e);
            }
         }

         // Fall back to per-profile queries if the aggregated query was not used or failed.
         if (vcHostProfilesMeta == null) {
            extractHostProfileMetaData(result, metaTypesList, profileManager, vcHostProfilesRefs);
         }
      }
      return result;
   }

   /**
    * Adds error information about the apply host profile in the host profile tree model.
    */
   public static ProfileWrapper placeErrorsInProfileTree(HostApplyProfile hostApplyProfile,
         ProfileMetadata[] profileMetadata, PolicyMetadata[] policyMetadata,
         ProfileUpdateFailed fault, boolean updateProfile) {
      ProfileWrapper root = null;
      try {
         // The error instance merges the fault into the tree it builds. When updateProfile is set,
         // the tree is built for an update.
         ProfileProcessor processor =
            ProfileProcessor.newErrorInstance(profileMetadata, policyMetadata, fault, updateProfile);
         root = processor.process(hostApplyProfile);
      } catch (Exception e) {
         // Any failure is logged and null is returned, so callers must handle a null root.
         _logger.error("mergeProfileWithErrors failed", e);
      }

      return root;
   }

   /**
    * Extract metadata from a loop of calls
    */
   private static void extractHostProfileMetaData(
         Map<ManagedObjectReference, ProfileManager.HostProfileMetadata> result,
         List<ProfileManager.MetadataTypes> metaTypesList, ProfileManager profileManager,
         ManagedObjectReference[] vcHostProfilesRefs) {
      // generate the result in a loop, one query per profile and metadata type.
      for (int i = 0; i < vcHostProfilesRefs.length; i++) {
         ManagedObjectReference vcHostProfileRef = vcHostProfilesRefs[i];
         ProfileManager.HostProfileMetadata vcHostProfileMetadata = 
               new ProfileManager.HostProfileMetadata();

         // Only the requested types are filled in, and the other fields stay null. Every profile
         // and type pair is a separate server call, e.g. 3 profiles with 2 types make 6 calls.
         if (metaTypesList.contains(ProfileManager.MetadataTypes.profile)) {
            vcHostProfileMetadata.profileMetadata = 
                  profileManager.queryProfileMetadata(null, vcHostProfileRef);
         }
         if (metaTypesList.contains(ProfileManager.MetadataTypes.policy)) {
            vcHostProfileMetadata.policyMetadata = 
                  profileManager.queryPolicyMetadata(null, vcHostProfileRef);
         }
         if (metaTypesList.contains(ProfileManager.MetadataTypes.category)) {
            vcHostProfileMetadata.profileCategoryMetadata = 
                  profileManager.queryProfileCategoryMetadata(null, vcHostProfileRef);
         }
         if (metaTypesList.contains(ProfileManager.MetadataTypes.component)) {
            vcHostProfileMetadata.profileComponentMetadata = 
                  profileManager.queryProfileComponentMetadata(null, vcHostProfileRef);
         }
         result.put(vcHostProfileRef, vcHostProfileMetadata);
      }
   }

   /**
    * Groups given entities by VC. The server GUID of the VC is extracted from each managed
    * object reference, and all references with the same server GUID are put in the same group.
    *
    * @param input - collection of managed object references. null values are not allowed.
    * @return a map with key VC server GUID, and value Collection<ManagedObjectReference>.
    */
   public static Map<String, Collection<ManagedObjectReference>> groupEntitiesByVc(
         Collection<ManagedObjectReference> input) {
      // LinkedHashMap keeps VCs in first-seen input order, and each LinkedList keeps the input
      // order of its references.
      Map<String, Collection<ManagedObjectReference>> result =
            new LinkedHashMap<String, Collection<ManagedObjectReference>>();

      for (ManagedObjectReference entity : input) {
         // A null entry throws NullPointerException here.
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
    * Determines if a property name is included in a list of property specs.
    */
   public static boolean isPropertyRequested(String property, PropertySpec[] specs) {
      // specs and their propertyNames must be non-null. Matching is exact and case-sensitive, and
      // the first hit returns.
      for (PropertySpec propertySpec : specs) {
         for (String prop : propertySpec.propertyNames) {
            if (property.equals(prop)) {
               return true;
            }
         }
      }
      return false;
   }

   public static boolean isVc51OrLater(ManagedObjectReference vcEntity) throws Exception {
      return isVcVersionGte(vcEntity, VERSION_5_1_0);
   }

   /**
    * The threshold used is VERSION_6_1_0.
    */
   public static boolean isVc65OrLater(ManagedObjectReference vcEntity) throws Exception {
      return isVcVersionGte(vcEntity, VERSION_6_1_0);
   }

   public static boolean isVcVersionGte(ManagedObjectReference vcEntity, Version targetVersion)
         throws Exception {
      VcService service = getVcService(vcEntity);
      // The service version string is parsed and compared, and an equal version counts as later.
      // For example, "6.1.0" against 6.1.0 gives true.
      Version vcVersion = new Version(service.getServiceVersion());
      return vcVersion.compareTo(targetVersion) >= 0;
   }

   /**
    * Creates a HostApplyConfigData model from a ApplyHostConfigSpec.
    */
   public static HostApplyConfigData createHostApplyConfigData(
         ProfileManager.ApplyHostConfigSpec applyHostConfigSpec) {
      // Null task lists become empty arrays, so remediationTasks and remediationRequirements are
      // never null.
      LocalizableMessage[] messages = applyHostConfigSpec.taskDescription == null
            ? new LocalizableMessage[0] : applyHostConfigSpec.taskDescription;

      String[] tasks = new String[messages.length];
      for (int i = 0; i < tasks.length; i++) {
         LocalizableMessage message = messages[i];
         tasks[i] = LocalizationUtil.getLocalizedMessage(message.getKey(),
               message.getArg());
      }

      HostApplyConfigData updateData = new HostApplyConfigData();
      updateData.remediationTasks = tasks;
      if (applyHostConfigSpec.taskListRequirement == null) {
         updateData.remediationRequirements = new String[0];
      } else {
         updateData.remediationRequirements = applyHostConfigSpec.taskListRequirement;
      }

      updateData.executeResultWrapper = new ExecuteResultWrapper(applyHostConfigSpec);
      updateData.hostRef = applyHostConfigSpec.getHost();
      updateData.error = MixedUtil.getMethodFault(applyHostConfigSpec.getFaultData());
      updateData.executeResultErrors = getExecuteErrorMessages(
            applyHostConfigSpec.getStatus(),
            applyHostConfigSpec.getError());
      return updateData;
   }

   /**
    * Converts an array of ExecuteError objects to array of strings with localized messages.
    * There are cases when the ExecuteError array is null, but the status attribute is
    * "needInput". Then an artificial error message is added.
    * @param enumStatusStr
    * @param executeErrors
    */
   private static String[] getExecuteErrorMessages(String enumStatusStr,
         ExecuteResult.ExecuteError[] executeErrors) {
      // Success yields no messages even if error entries are present.
      if (ExecuteResult.Status.success.toString().equals(enumStatusStr)) {
         return new String[0];
      }

      List<String> errorMessages = new ArrayList<String>();

      // Handle the special case when we need input.
      if (ExecuteResult.Status.needInput.toString().equals(enumStatusStr)) {
         // The needInput message comes first in the result. It is added even when the error array
         // is null or empty.
         errorMessages.add(HostProfileUtils
               .getLocalizedString("deferredSettings.executeErrorsNeedInput"));
      }

      // For each execute error, get the message and add it in the result.
      if (!ArrayUtil.isNullOrEmpty(executeErrors)) {
         for (ExecuteResult.ExecuteError executeError : executeErrors) {
            // Null entries and entries without a message are skipped without any log.
            if (executeError != null && executeError.message != null) {
               String errorMessage = LocalizationUtil.getLocalizedMessage(
                     executeError.message.getKey(), executeError.message.getArg());
               errorMessages.add(errorMessage);
            }
         }
      }

      return errorMessages.toArray(new String[errorMessages.size()]);
   }
}
