package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.PasswordField;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingTag;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeferredHostSettingsService {
   private final static Log logger = LogFactory.getLog(DeferredHostSettingsService.class);

   // Metadata property names
   private final static String OBJECT = "object";
   private final static String REQUIRED = "required";
   private final static String PROPERTY_NAME = "name";
   private final static String DESCRIPTION = "description";
   private final static String VALUE = "value";
   private final static String STAR_PREFIX = "* ";

   /**
    * Rebuild the deferred host settings results from the newRows datastructure
    *
    * @param rowsData the host setting rows
    * @param hostName the name of the host
    * @return the deferred settings filled with the row values, or null if no tagged row is found
    */
   DeferredPolicyOptionParameter[] createDeferredPolicyOptionParameter(Object[] rowsData, String hostName) {
      DeferredPolicyOptionParameter[] results = null;

      // Extract the list of deferred settings from the first tagged row of the host.
      rowsLoop:
      for (Object rowObject : rowsData) {
         if (rowObject instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) rowObject;
            for (NameValuePair valuePair : row.properties) {
               if (OBJECT.equals(valuePair.name) && hostName.equals(valuePair.value)) {
                  // This is a row for a host setting object.
                  if (row.tag instanceof DeferredHostSettingTag) {
                     // The returned array is the same one held by the tag, so the value updates
                     // below change the tag's parameters in place as well.
                     results = ((DeferredHostSettingTag) row.tag).deferredSettings;
                     break rowsLoop;
                  }
               }
            }
         } else {
            logger.warn("Unknown row object: " + rowObject);
         }
      }

      // No DynamicObject row matched the host with a DeferredHostSettingTag, so there is nothing
      // to rebuild.
      if (results == null) {
         return null;
      }

      for (DeferredPolicyOptionParameter deferredParameter : results) {
         for (KeyAnyValue valuePair : deferredParameter.parameter) {
            // Each parameter is looked up by the same primary key that extractDeferredHostSettings
            // gives its row, so both sides must build the key from the same host, key, policy id
            // and profile path.
            Object userValue = findPropertyValue(rowsData, hostName, valuePair.getKey(),
                  deferredParameter.getInputPath().policyId,
                  deferredParameter.getInputPath().profilePath);
            fromFlexObject(valuePair, userValue);
         }
      }

      return results;
   }

   /**
    * Searches for the value of a given parameter.<br>
    * Returns the search result. Logs a warning if the search fails.
    *
    * @param rows the host setting values
    * @param object the name of the host
    * @param propertyName the name of the parameter we are looking for
    * @param policyId the policy id
    * @param propertyPath the path of the parameter as a property profile path
    * @return the found value, or null
    */
   private Object findPropertyValue(Object[] rows, String object, String propertyName, String policyId,
         String propertyPath) {
      // This key has to match the one built at row creation. Otherwise no row is found and the
      // parameter keeps its previous value.
      String uniqueRowIdentifier = HostCustomizationsUtil.buildRowPrimaryKey(object, propertyName, policyId, propertyPath);
      for (Object rowObject : rows) {
         if (!(rowObject instanceof DynamicObject)) {
            logger.warn("Unknown row object: " + rowObject);
            continue;
         }

         DynamicObject row = (DynamicObject) rowObject;
         if (!uniqueRowIdentifier.equals(row.key)) {
            continue;
         }

         for (NameValuePair valuePair : row.properties) {
            if (VALUE.equals(valuePair.name)) {
               return valuePair.value;
            }
         }
      }
      // Reached when no row has the key, or the matching row has no value property.
      logger.warn(String.format("Cannot find host setting value for a %s.%s", object, propertyName));
      return null;
   }

   /**
    * Convert object from Flex type to Java type.
    */
   private void fromFlexObject (KeyAnyValue keyValue, Object userValue) {
      // A null user value leaves the existing parameter value untouched, so a parameter can never
      // be set to null here.
      if (userValue != null) {
         // The existing value's type decides the wrapping. This reverses toFlexObject, which
         // unwraps passwords for display.
         if (keyValue.getValue() instanceof PasswordField) {
            userValue = new PasswordField(userValue.toString());
         }
         keyValue.setValue(userValue);
      }
   }

   /**
    * Extract the deferred settings parameters and group them by base_profile_name > profile_name
    *
    * @param relevantProfilePaths profile paths relevant for the current policy option
    */
   Collection<DynamicObject> extractDeferredHostSettings(final String hostName,
         final PolicyMetadata[] policiesMetadata, final Map<String, String> relevantProfilePaths,
         final DeferredPolicyOptionParameter[] newDeferredSettings,
         final DeferredPolicyOptionParameter[] oldDeferredSettings) {

      Map<String, Map<String, Object>> oldDeferredHostSettingsValuesMap =
            extractDeferredHostSettingValues(oldDeferredSettings);
      Collection<DynamicObject> resultList = new LinkedList<DynamicObject>();
      // If there are no new deferred settings, create a "placeholder" row
      // that still carries the settings tag for the host.
      if (newDeferredSettings.length == 0) {
         DynamicObject deferredParam = new DynamicObject();
         deferredParam.properties = new NameValuePair[] {
               new NameValuePair(REQUIRED, ""),
               new NameValuePair(OBJECT, hostName),
               new NameValuePair(PROPERTY_NAME, ""),
               new NameValuePair(DESCRIPTION, ""),
               new NameValuePair(VALUE, "")
         };

         DeferredHostSettingTag tag = new DeferredHostSettingTag();
         tag.deferredSettings = newDeferredSettings;
         deferredParam.key = HostCustomizationsUtil.buildRowPrimaryKey(hostName, "", "", "");
         deferredParam.tag = tag;
         resultList.add(deferredParam);
      }

      // The new deferred settings are attached as a tag to the first created row only
      boolean executeResultPassed = false;
      for (DeferredPolicyOptionParameter param : newDeferredSettings) {
         // Parameters whose policy has no metadata, no relevant path, or no parameter metadata are
         // skipped. extractDeferredSettingsMetadata uses the same rules, so both produce one entry
         // per kept parameter.
         final PolicyMetadata metadata = HostCustomizationsUtil.getPolicyMetadata(policiesMetadata, param);
         if (metadata == null) {
            continue;
         }

         String relevantProfilePath =
            HostCustomizationsUtil.extractRelevantPath(relevantProfilePaths, param.getInputPath().profilePath);
         if (relevantProfilePath == null) {
            continue;
         }

         // Extract profile path segments (display names):
         final PolicyMetadata localizedPolicyMetadata = HostProfileUtils.getLocalizedPolicyMetadata(metadata);
         // The policy label is appended to the path, e.g. "Security > Users" with label "Root"
         // becomes "Security > Users > Root".
         relevantProfilePath = String.format("%s > %s", relevantProfilePath, localizedPolicyMetadata.id.label);
         final Map<String, Object> oldValuesMap =
               oldDeferredHostSettingsValuesMap.get(param.getInputPath().profilePath);
         for (KeyAnyValue keyValue : param.parameter) {
            ParameterMetadata userInputParameter = HostCustomizationsUtil.getParameterMetadata(
                  metadata.possibleOption, keyValue.getKey());
            if (userInputParameter == null) {
               continue;
            }

            final ParameterMetadata localizedParameterMetadata =
                  HostProfileUtils.getLocalizedParameterMetadata(userInputParameter);
            // Create a Flex object and populate its fields:
            DynamicObject deferredParam = new DynamicObject();
            final String requiredColumnValue = userInputParameter.isOptional() ?
                  I18nUtil.getLocalizedString("deferredSettings.column.valueNotRequired") :
                  I18nUtil.getLocalizedString("deferredSettings.column.valueRequired");
            boolean isValueUpdated = false;
            // Passwords are unwrapped for display. Old values are unwrapped the same way at
            // extraction, so the comparison below sees like with like.
            Object propertyValue = toFlexObject(keyValue);
            // The star is only computed when old settings are given. A profile path absent from
            // the old settings marks all of its parameters as updated.
            if (oldDeferredSettings != null) {
               // A star prefix will be added to the name of the parameters with updated values.
               if (oldValuesMap == null) {
                  isValueUpdated = true;
               } else {
                  isValueUpdated = isDeferredSettingValueUpdated(oldValuesMap.get(keyValue.getKey()), propertyValue);
               }
            }

            String propertyName;
            if (isValueUpdated) {
               propertyName = STAR_PREFIX + localizedParameterMetadata.id.label;
            } else {
               propertyName = localizedParameterMetadata.id.label;
            }
            // The order of these properties matches the column descriptors built in
            // extractDeferredSettingsMetadata.
            deferredParam.properties = new NameValuePair[] {
                  new NameValuePair(REQUIRED, requiredColumnValue),
                  new NameValuePair(OBJECT, hostName),
                  new NameValuePair(PROPERTY_NAME, propertyName),
                  new NameValuePair(DESCRIPTION, relevantProfilePath),
                  new NameValuePair(VALUE, propertyValue)
            };
            deferredParam.key = HostCustomizationsUtil.buildRowPrimaryKey(
                  hostName, keyValue.getKey(), param.getInputPath().policyId, param.getInputPath().profilePath);
            if (!executeResultPassed) {
               DeferredHostSettingTag tag = new DeferredHostSettingTag();
               tag.deferredSettings = newDeferredSettings;
               deferredParam.tag = tag;
               executeResultPassed = true;
            }
            resultList.add(deferredParam);
         }
      }
      return resultList;
   }

   /**
    * Converts a parameter value to a Flex object, unwrapping password fields.
    * @param keyValue
    * @return the value to show in the UI
    */
   private Object toFlexObject (KeyAnyValue keyValue) {
      Object returnValue = keyValue.getValue();
      if (returnValue instanceof PasswordField) {
         returnValue = ((PasswordField) returnValue).getValue();
      }
      return returnValue;
   }

   /**
    * Checks if the Deferred Host Setting value is updated. If it is updated the star prefix will be added to the name.
    * @param oldPropertyValue Object
    * @param newPropertyValue Object
    * @return boolean
    */
   private boolean isDeferredSettingValueUpdated(Object oldPropertyValue, Object newPropertyValue) {
      // If the old value is null, it means the user added a new Host Setting to a profile without deferred settings.
      if (oldPropertyValue == null) {
         // If the new value is null too (i.e. there is no new deferred Host Setting), then nothing is updated.
         // If the new value is not null, then the Host Setting value is updated.
         return newPropertyValue != null;
      }
      // Values are compared with the old value's equals, after both sides have been unwrapped.
      return !oldPropertyValue.equals(newPropertyValue);
   }

   /**
    * Extracts the deferred Host Settings values from the deferred data structure. The returned nested Map is populated
    * as follows:<Deferred Host Settings Map<Profile Path Map<Parameter Key, Parameter Value>>>
    * @param deferredSettings DeferredPolicyOptionParameter[]
    */
   private Map<String, Map<String, Object>> extractDeferredHostSettingValues(
         DeferredPolicyOptionParameter[] deferredSettings) {
      Map<String, Map<String, Object>> deferredParameters = new HashMap<String, Map<String, Object>>();
      // An empty map, never null, is returned, so lookups by profile path simply yield null.
      if (deferredSettings == null || deferredSettings.length == 0) {
         return deferredParameters;
      }

      for (DeferredPolicyOptionParameter param : deferredSettings) {
         String profilePath = param.getInputPath().profilePath;
         // Several parameters with the same profile path share one map. A later duplicate key
         // overwrites an earlier value.
         Map<String, Object> parameterValuesByKey = deferredParameters.get(profilePath);
         if (parameterValuesByKey == null) {
            parameterValuesByKey = new HashMap<String, Object>();
            deferredParameters.put(profilePath, parameterValuesByKey);
         }
         for (KeyAnyValue keyValue : param.parameter) {
            parameterValuesByKey.put(keyValue.getKey(), toFlexObject(keyValue));
         }
      }
      return deferredParameters;
   }

   /**
    * Create TypeNodeDescriptor for groupped deferred settings parameters
    *
    * @param resultList the list the row descriptors are added to
    * @param policiesMetadata
    * @param relevantProfilePaths profile paths relevant for the current policy option
    * @param params groupped deferred settings parameters data
    */
   void extractDeferredSettingsMetadata(ArrayList<PropertyNodeDescriptor> resultList,
         PolicyMetadata[] policiesMetadata, Map<String, String> relevantProfilePaths,
         DeferredPolicyOptionParameter[] params) {
      // The skip conditions match extractDeferredHostSettings, except for the placeholder row,
      // which gets no descriptor.
      for (DeferredPolicyOptionParameter param : params) {
         final PolicyMetadata policyMetadata = HostCustomizationsUtil.getPolicyMetadata(policiesMetadata, param);
         if (policyMetadata == null) {
            logger.warn("Skip irelevant profile path with vCenter Server version: " + param.getInputPath().policyId);
            continue;
         }

         String relevantProfilePath =
               HostCustomizationsUtil.extractRelevantPath(relevantProfilePaths, param.getInputPath().profilePath);
         if (relevantProfilePath == null) {
            logger.warn("Skip irelevant profile path with current profile instance: " + param.getInputPath().policyId);
            continue;
         }
         for (KeyAnyValue keyValue : param.parameter) {
            ParameterMetadata parameterMetadata =
                  HostCustomizationsUtil.getParameterMetadata(policyMetadata.possibleOption, keyValue.getKey());
            if (parameterMetadata == null) {
               logger.warn("Cannot find a deferred parameter metadata for key: " + keyValue.getKey());
               continue;
            }

            ParameterMetadata localizedParameterMetadata =
                  HostProfileUtils.getLocalizedParameterMetadata(parameterMetadata);
            String propertyDescription = localizedParameterMetadata.id.summary;
            // The UI type comes from both the metadata type name and the current value.
            String propertyType = HostProfileUtils.getResourceFWType(
                  localizedParameterMetadata.getType().getName(), keyValue.getValue());

            TypeNodeDescriptor typeDescriptor = new TypeNodeDescriptor();
            // The column order matches the row properties: required, object, name, description,
            // value.
            typeDescriptor.properties = new PropertyNodeDescriptor[] {
                  getPropertyRequiredMetadata(),
                  getObjectMetadata(null),
                  getPropertyNameMetadata(propertyDescription),
                  getDescriptionMetadata(null),
                  getValueMetadata(propertyDescription, propertyType, parameterMetadata.isOptional())
            };
            PropertyNodeDescriptor rowDescriptor = new PropertyNodeDescriptor();

            // Each row descriptor is named by its index in the result list.
            rowDescriptor.name = Integer.toString(resultList.size());
            rowDescriptor.valueType = typeDescriptor;
            resultList.add(rowDescriptor);
         }
      }
   }

   /**
    * PropertyNodeDescriptor for property Object
    * @param description
    * @return
    */
   private PropertyNodeDescriptor getObjectMetadata(String description) {
      PropertyNodeDescriptor pdObject = new PropertyNodeDescriptor();
      pdObject.name = OBJECT;
      pdObject.title = I18nUtil.getLocalizedString("deferredSettings.column.object");
      pdObject.description = description;
      pdObject.valueTypeName = "string";
      pdObject.immutable = true;
      return pdObject;
   }

   /**
    * PropertyNodeDescriptor for property item Name
    * @param description
    * @return
    */
   private PropertyNodeDescriptor getPropertyNameMetadata(String description) {
      PropertyNodeDescriptor pdName = new PropertyNodeDescriptor();
      pdName.name = PROPERTY_NAME;
      pdName.title = I18nUtil.getLocalizedString("deferredSettings.column.propertyName");
      pdName.description = description;
      pdName.valueTypeName = "string";
      pdName.immutable = true;
      return pdName;
   }

   /**
    * PropertyNodeDescriptor for property Required flag
    * @return
    */
   private PropertyNodeDescriptor getPropertyRequiredMetadata() {
      PropertyNodeDescriptor pdName = new PropertyNodeDescriptor();
      pdName.name = REQUIRED;
      pdName.title = I18nUtil.getLocalizedString("deferredSettings.column.propertyRequired");
      pdName.valueTypeName = "string";
      pdName.immutable = true;
      return pdName;
   }

   /**
    * PropertyNodeDescriptor for property Description
    * @param description
    * @return
    */
   private PropertyNodeDescriptor getDescriptionMetadata(String description) {
      PropertyNodeDescriptor pdDesc = new PropertyNodeDescriptor();
      pdDesc.name = DESCRIPTION;
      pdDesc.title = I18nUtil.getLocalizedString("deferredSettings.column.propertyDescription");
      pdDesc.description = description;
      pdDesc.valueTypeName = "string";
      pdDesc.immutable = true;
      return pdDesc;
   }

   /**
    * PropertyNodeDescriptor for property Value
    * @param description
    * @param propertyType
    * @param isOptional
    * @return
    */
   private PropertyNodeDescriptor getValueMetadata(String description, String propertyType, boolean isOptional) {
      // Unlike the other columns, the value column is not marked immutable, so it is the only one
      // left editable.
      PropertyNodeDescriptor pdValue = new PropertyNodeDescriptor();
      pdValue.name = VALUE;
      pdValue.title = I18nUtil.getLocalizedString("deferredSettings.column.propertyValue");
      pdValue.description = description;
      pdValue.valueTypeName = propertyType;
      pdValue.isOptional = isOptional;

      // Password-typed values are tagged so the UI can treat them as a password to create.
      if ("password".equals(propertyType)) {
         pdValue.tags = new HashMap<String, String>();
         pdValue.tags.put("createPassword", "true");
      }

      return pdValue;
   }

}
