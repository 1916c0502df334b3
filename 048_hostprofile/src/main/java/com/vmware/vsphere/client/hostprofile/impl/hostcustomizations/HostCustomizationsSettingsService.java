package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.PasswordField;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationSetting;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostCustomizationsSettingsService {

   private static final Log logger = LogFactory.getLog(HostCustomizationsSettingsService.class);

   /**
    * Create a list of HostCustomizationSetting objects which are necessary to be
    * shown in a table format for previewing/modifying of deferred settings
    *
    * @param policiesMetadata - local policies database used to retrieve information for
    * definition of parameters of a policy location in the policy tree
    * @param relevantProfilePaths - local database of hardcoded paths of profiles
    * @param userInputMap - all current host customizations, with imported values - if any
    * @param userInputMapBeforeImport - all host customizations before imports
    * @param hostEntityNameMap - a map with hosts and names associated to be used for views
    */
  List<HostCustomizationSetting> createHostCustomizationSettingsData(
         final PolicyMetadata[] policiesMetadata,
         final Map<String, String> relevantProfilePaths,
         final Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMap,
         Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> userInputMapBeforeImport,
         final Map<ManagedObjectReference, String> hostEntityNameMap) {

     ArrayList<HostCustomizationSetting> resultList = new ArrayList<HostCustomizationSetting>();

      // Missing required inputs give an empty list, never null. A null before-import map is
      // allowed and handled below.
      if (hostEntityNameMap == null || userInputMap == null
            || policiesMetadata == null || relevantProfilePaths == null) {
         return resultList;
      }

      // If no import is made set an empty map for imported customizations
      if (userInputMapBeforeImport == null) {
         userInputMapBeforeImport = new HashMap<ManagedObjectReference, DeferredPolicyOptionParameter[]>();
      }

      // Only hosts that have a name entry are visited. Hosts that appear only in userInputMap are
      // ignored.
      for (ManagedObjectReference host : hostEntityNameMap.keySet()) {
         DeferredPolicyOptionParameter[] deferredParameters = userInputMap.get(host);
         DeferredPolicyOptionParameter[] deferredParametersBeforeImport = userInputMapBeforeImport.get(host);
         String hostName = hostEntityNameMap.get(host);

         if (deferredParameters != null) {
            // Passing the before-import values lets each row be compared with them and marked with
            // "* " when it differs.
            List<HostCustomizationSetting> settings = createHostCustomizationSettings(
                  host, hostName, policiesMetadata, relevantProfilePaths,
                  deferredParameters, deferredParametersBeforeImport);
            resultList.addAll(settings);

         // No current customizations for this host: fall back to the values before import
         } else if (userInputMapBeforeImport != null) {
            logger.warn("Can not extract imported deferred host settings on " + hostName);
            //Call again the method but with no more importedDeferredParameters
            List<HostCustomizationSetting> settings = createHostCustomizationSettings(
                  host, hostName, policiesMetadata, relevantProfilePaths,
                  deferredParametersBeforeImport, null);
            resultList.addAll(settings);
         } else {
            logger.warn("Host customizations are null for host: " + hostName);
         }
      }
      return resultList;
   }

   /**
    * Method for creating of <b>DeferredPolicyOptionParameter[]</b> out of a list of policy data model objects
    *
    * @param rowsData        : list of policy data records
    * @param hostName        : name of the current host
    * @return: deferred parameters of the host, or null if there are none
    */
   DeferredPolicyOptionParameter[] createDeferredPolicyOptionParameter(
         HostCustomizationSetting[] rowsData, String hostName
   ) {
      if (rowsData == null)
         return null;

      //profile path and policy id string to List<KeyAnyValue> (all parameters with same PropertyPath)
      Map<String, List<KeyAnyValue>> inputPathParams = new HashMap<String, List<KeyAnyValue>>();
      //profile path and policy id string to ProfilePropertyPath
      Map<String, ProfilePropertyPath> profilePropertyPathMap = new HashMap<String, ProfilePropertyPath>();


      for (HostCustomizationSetting setting: rowsData) {

         // Rows for other hosts are skipped. A null hostName matches no row, so the method returns
         // null.
         if (hostName != null && hostName.equals(setting.hostName)) {

            // convert the string value specified in the policies data model to the object type specified for that field.
            Object parameterValue =
                  HostProfileUtils.convertResourceFWTypeValue(setting.valueType, setting.value);

            // set the return value into the given parameter object
            setting.parameter.setValue(parameterValue);

            // Rows are grouped by profile path and policy id, not by parameter id. Every parameter
            // of one policy therefore ends up in a single DeferredPolicyOptionParameter.
            String key = buildProfilePropertyPathKey(setting.inputPath);

            //If no inputpath is saved to our map add it
            if (!inputPathParams.containsKey(key)) {
               List<KeyAnyValue> currentInputPathParameters = new ArrayList<KeyAnyValue>();
               currentInputPathParameters.add(setting.parameter);
               inputPathParams.put(key, currentInputPathParameters);
               // Only the first row's inputPath is kept for the group. It is the same object the
               // row holds, so the change below also alters that row.
               profilePropertyPathMap.put(key, setting.inputPath);
            } else {//add new parameter to the existing K - V list
               inputPathParams.get(key).add(setting.parameter);
            }
         }
      }

      List<DeferredPolicyOptionParameter> result = new ArrayList<DeferredPolicyOptionParameter>();

      // HashMap iteration order is not defined, so the order of the returned array is not defined
      // either.
      for(String profilePropertyPathKey : inputPathParams.keySet()) {
         ProfilePropertyPath path = profilePropertyPathMap.get(profilePropertyPathKey);
         List<KeyAnyValue> keyAnyValuesList = inputPathParams.get(profilePropertyPathKey);
         KeyAnyValue[] keyAnyValues = keyAnyValuesList.toArray(new KeyAnyValue[keyAnyValuesList.size()]);

         // When parameter values are given the path carries no parameter ID
         if (keyAnyValues.length > 0) {
            // Each row path carries its own parameter id. That id is cleared here because the
            // grouped entry holds all of its parameters in keyAnyValues.
            path.parameterId = null;
         }

         DeferredPolicyOptionParameter settingDeferredParam = new DeferredPolicyOptionParameter(path, keyAnyValues);
         result.add(settingDeferredParam);

      }
      // When no row matched the host, the result is null rather than an empty array.
      return result.isEmpty() ? null :
                         result.toArray(new DeferredPolicyOptionParameter[result.size()]);
    }

   private String buildProfilePropertyPathKey(ProfilePropertyPath inputPath) {
      // For example, profile path "p" and policy id "q" give "p.q". A null part is written as
      // "null".
      return String.format("%s.%s", inputPath.getProfilePath(), inputPath.getPolicyId());
   }

   //Create a list of host customizations by host
   private List<HostCustomizationSetting> createHostCustomizationSettings(
    ManagedObjectReference host, String hostName, PolicyMetadata[] policiesMetadata,
    Map<String, String> relevantProfilePaths,
    DeferredPolicyOptionParameter[] deferredParameters,
    DeferredPolicyOptionParameter[] deferredParametersBeforeImport) {

      List<HostCustomizationSetting> resultList = new ArrayList<HostCustomizationSetting>();

      if (deferredParameters == null || deferredParameters.length == 0) {
         return resultList;
      }

      // Used to search parameter values before import by profile path, policy id and key
      Map<String, Map<String, Object>> deferredParametersBeforeImportSearchMap =
            createDeferredParametersSearchMap(deferredParametersBeforeImport);

      // A parameter is dropped when its policy id has no metadata or its profile path has no
      // display path.
      for (DeferredPolicyOptionParameter param : deferredParameters) {
         // get policy metadata
         PolicyMetadata metadata = HostCustomizationsUtil.getPolicyMetadata(policiesMetadata, param);

         if (metadata == null) {
            continue;
         }
         String relevantProfilePath = HostCustomizationsUtil.extractRelevantPath(
               relevantProfilePaths, param.getInputPath().profilePath);

         // The profilePath to this host customization can not be found
         if (relevantProfilePath == null) {
            continue;
         }
         // Add the localized policy label to the path to get the whole path
         // to this host customization
         PolicyMetadata localizedPolicyMetadata = HostProfileUtils.getLocalizedPolicyMetadata(metadata);
         // For example, path "A" and policy label "B" become "A > B".
         relevantProfilePath = String.format("%s > %s", relevantProfilePath, localizedPolicyMetadata.id.label);

         // Search for all parameter values for this profile by parameter key
         Map<String, Object> profilePathDeferredParametersByKeyBeforeImport =
               deferredParametersBeforeImportSearchMap.get(buildProfilePropertyPathKey(param.getInputPath()));

         for (KeyAnyValue keyValue : param.parameter) {
            ParameterMetadata userInputParameter = HostCustomizationsUtil.getParameterMetadata(metadata.possibleOption,
                  keyValue.getKey());

            // Keys with no user-input metadata in this policy produce no row.
            if (userInputParameter != null) {
               boolean isValueUpdated = false;

               // Without a before-import array, no row is ever marked as updated.
               if (deferredParametersBeforeImport != null) {
                // Check if the value for the parameter before import is different from the current value
                  Object parameterValueBeforeImport = null;
                  if (profilePathDeferredParametersByKeyBeforeImport != null) {
                     parameterValueBeforeImport =
                           profilePathDeferredParametersByKeyBeforeImport.get(keyValue.getKey());
                  }

                  // Both sides are string forms built by getKeyValue, so this is a string
                  // comparison with PasswordField values unwrapped.
                  isValueUpdated = isDeferredParameterValueUpdated(parameterValueBeforeImport, getKeyValue(keyValue));
               }

               // Setup the data for the host customization
               HostCustomizationSetting setting = createHostCustomizationSettings(userInputParameter,
                     keyValue, host, hostName, relevantProfilePath, param.inputPath, isValueUpdated);
               resultList.add(setting);
            }
         }
      }
      return resultList;
   }

   //Create a single host customization
   private HostCustomizationSetting createHostCustomizationSettings(
         ParameterMetadata userInputParameter, KeyAnyValue keyValue,
         ManagedObjectReference host, String hostName, String relevantProfilePath,
         ProfilePropertyPath inputPath, boolean isValueUpdated) {

      HostCustomizationSetting setting;
      setting = new HostCustomizationSetting();

      // Display localized host customization label
      ParameterMetadata localizedParameterMetadata =
          HostProfileUtils.getLocalizedParameterMetadata(userInputParameter);

      // For proper reporting of required parameters
      Boolean isRequired = !userInputParameter.isOptional();
      String requiredColumnValue = userInputParameter.isOptional() ?
            I18nUtil.getLocalizedString("deferredSettings.column.valueNotRequired") :
               I18nUtil.getLocalizedString("deferredSettings.column.valueRequired");

      // Setup the data for the host customization
      setting.value = getKeyValue(keyValue);
      // The display type comes from the metadata type name together with the current value.
      setting.valueType = HostProfileUtils.getResourceFWType(userInputParameter.getType().getName(), keyValue.getValue());
      // Updated values get a "* " prefix, so "Label" is shown as "* Label".
      setting.name = (isValueUpdated ? "* " : "") + localizedParameterMetadata.id.label;
      setting.description = relevantProfilePath;
      setting.hostMor = host;
      setting.hostName = hostName;
      setting.requiredValue = requiredColumnValue;

      setting.isRequired = isRequired;
      // The row path adds the parameter id so each row points to one parameter.
      // createDeferredPolicyOptionParameter clears that id again when it groups the rows.
      setting.inputPath = buildFullInputPath(inputPath, keyValue);
      // The same KeyAnyValue instance is stored, so later edits to the row write into the deferred
      // parameter's data.
      setting.parameter = keyValue;

      return setting;
   }

   private ProfilePropertyPath buildFullInputPath(ProfilePropertyPath inputPath, KeyAnyValue parameter) {
      // A new path object is built so the shared inputPath of the deferred parameter is not
      // changed.
      ProfilePropertyPath fullInputPath = new ProfilePropertyPath();
      fullInputPath.policyId = inputPath.policyId;
      fullInputPath.profilePath = inputPath.profilePath;
      fullInputPath.parameterId = parameter.getKey();

      return fullInputPath;
   }

   /*
    * PasswordFields are unwrapped so that the string form is their contained value
    */
   private String getKeyValue(KeyAnyValue keyValue) {
      Object returnValue = keyValue.getValue();
      // A PasswordField is unwrapped so the string is the contained value and not the wrapper's
      // toString.
      if (returnValue instanceof PasswordField) {
         returnValue = ((PasswordField) returnValue).getValue();
      }

      // A null value stays null instead of becoming the text "null".
      return returnValue == null ? null : returnValue.toString();
   }

   /*
    * Checks if the two provided values of the same parameter are different
    */
   private boolean isDeferredParameterValueUpdated(Object oldValue, Object newValue) {
      // Two nulls count as unchanged. A null old value with a non-null new value counts as
      // updated.
      if (oldValue == null) {
         return newValue != null;
      } else {
         return !oldValue.equals(newValue);
      }
   }

   /*
    * Creates a search map for deferred parameters by profile path, policy id and key
    */
   private Map<String, Map<String, Object>> createDeferredParametersSearchMap(DeferredPolicyOptionParameter[] deferredSettings) {
      Map<String, Map<String, Object>> deferredParameters = new HashMap<String, Map<String, Object>>();

      if (deferredSettings == null || deferredSettings.length == 0) {
         return deferredParameters;
      }

      // Create local dictionary grouped by profile path, policy id and key
      for (DeferredPolicyOptionParameter param : deferredSettings) {
         String pathKey = buildProfilePropertyPathKey(param.getInputPath());
         Map<String, Object> parameterValuesByKey = deferredParameters.get(pathKey);

         // Several parameters on the same profile path and policy id share one inner map. A
         // repeated key keeps the value seen last.
         if (parameterValuesByKey == null) {
            parameterValuesByKey = new HashMap<String, Object>();
            deferredParameters.put(pathKey, parameterValuesByKey);
         }

         for (KeyAnyValue keyValue : param.parameter) {
            parameterValuesByKey.put(keyValue.getKey(), getKeyValue(keyValue));
         }
      }
      return deferredParameters;
   }
}
