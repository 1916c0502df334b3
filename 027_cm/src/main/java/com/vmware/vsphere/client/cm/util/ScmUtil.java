/*
 * Bridges a service configuration manager to client-side data objects, always addressing a service
 * by its service ID. The lookups return null both for missing input and for a ServiceManagerFault,
 * so callers see no difference between the two. getSettings interprets a property name of the form
 * settings.<key>, with optional @info or @info.immutable suffixes, and answers with a
 * DynamicObject, a TypeNodeDescriptor or a flag. The private converters turn SCM parameters and
 * metadata into name-value pairs, property descriptors and facets, resolving titles and
 * descriptions through LocalizationUtil; convertToParameterArray goes the other way, from a map to
 * Parameter objects.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vim.binding.sca.configuration.Configuration;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.Parameter;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util for SCM, handles common functionality.
 */
public class ScmUtil {
   private static final Log _logger = LogFactory.getLog(ScmUtil.class);

   public static final String RESOURCE_REGISTERED_PROPERTY = "configurationRegistered";
   public static final String RESOURCES_PROPERTY = "resources";
   public static final String CONFIGURATIONS_PROPERTY = "configurations";
   public static final String DEFINITIONS_PROPERTY = "definitions";
   public static final String MUTATION_MAPPING_PROPERTY = "settings.{resourceKey*}";

   /**
    * Used with matches(), so the whole name must be settings followed by a dot and at least one
    * character: settings.foo matches, settings. does not.
    */
   private static final String ALL_SETTINGS_PROPERTY_REGEX = "settings(\\.)(.+)";
   private static final String SETTINGS_PREFIX_REGEX = "settings(\\.)";
   /**
    * Despite the names, these two suffixes are compared literally with endsWith, while the prefix
    * above is applied as a regular expression.
    */
   private static final String SETTINGS_INFO_PROP_REGEX = "@info";
   private static final String SETTINGS_INFO_IMMUTABLE_PROP_REGEX = SETTINGS_INFO_PROP_REGEX + ".immutable";

   public static boolean isSettingsProperty(String propertyName) {
      if (propertyName == null) {
         return false;
      }

      return propertyName.matches(ALL_SETTINGS_PROPERTY_REGEX);
   }

   /**
    * Any exception, including one from a null service ID, counts as not registered.
    */
   public static boolean isResourceRegistered(ServiceConfigurationManager scm, InternalServiceInfo service) {
      String serviceId = getServiceId(service);

      try {
         String[] resourceKeys =  scm.getResources(serviceId);
         if (resourceKeys == null || resourceKeys.length == 0) {
            return false;
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static String[] getResources(ServiceConfigurationManager scm, InternalServiceInfo service) {
      String serviceId = getServiceId(service);
      // A null manager or service ID returns null at once instead of calling the manager.
      if (scm == null || serviceId == null) {
         return null;
      }

      try {
         return scm.getResources(serviceId);
      } catch (ServiceManagerFault e) {
       return null;
      }
   }

   public static Configuration[] getConfigurations(ServiceConfigurationManager scm,
         InternalServiceInfo service) {
      String serviceId = getServiceId(service);
      if (scm == null || serviceId == null) {
         return null;
      }

      try {
         return scm.getConfigurations(serviceId);
      } catch (ServiceManagerFault e) {
       return null;
      }
   }

   public static ConfigurationDefinition[] getDefinitions(ServiceConfigurationManager scm,
         InternalServiceInfo service) {
      String serviceId = getServiceId(service);
      if (scm == null || serviceId == null) {
         return null;
      }

      try {
         ConfigurationDefinition[] definitions = scm.getDefinitions(serviceId);
         // Titles are replaced with localized text in the returned array itself.
         ConfigurationDefinition[] updatedDefinitions = localizeResourceTitles(definitions);
         return updatedDefinitions;
      } catch (ServiceManagerFault e) {
       return null;
      }
   }

   public static Object getSettings(ServiceConfigurationManager scm, InternalServiceInfo service, String propertyName) {
      String serviceId = getServiceId(service);
      if (scm == null || serviceId == null || propertyName == null) {
         return null;
      }

      // Strips the leading settings. prefix once: settings.foo@info becomes foo@info; a name
      // without the prefix passes through unchanged.
      String parameter = propertyName.replaceFirst(SETTINGS_PREFIX_REGEX, StringUtils.EMPTY);

      if (parameter.endsWith(SETTINGS_INFO_IMMUTABLE_PROP_REGEX)) {
         // Returns false when the service has any resources and null otherwise; the resource key
         // in the name is not used.
         if (isResourceRegistered(scm, service)) {
            return false;
         }
         return null;
      }

      if (parameter.endsWith(SETTINGS_INFO_PROP_REGEX)) {
         // Removes @info plus the one character before it, the separator: for settings.foo.@info
         // the parameter foo.@info (length 9) gives substring(0, 9 - 5 - 1), that is foo.
         String resourceKey = parameter.substring(
               0,
               parameter.length() - StringUtils.length(SETTINGS_INFO_PROP_REGEX) - 1);

         try {
            ConfigurationDefinition definition = scm.getDefinition(serviceId, resourceKey);
            return convertToTypeNodeDescriptor(definition);
         } catch (ServiceManagerFault e) {
            // Unlike the other branches, a fault here yields an empty descriptor rather than null.
            return new TypeNodeDescriptor();
         }
      }

      try {
         // With no @info suffix, the whole stripped name is used as the configuration key.
         Configuration config = scm.getConfiguration(serviceId, parameter);
         return convertToDynamicObject(config);
       } catch (ServiceManagerFault e) {
        return null;
       }
   }

   /**
    * Null entries are skipped; an empty map, like a null one, yields null rather than an empty
    * array.
    */
   public static Parameter[] convertToParameterArray(Map<String, Object> map) {
      if (map == null) {
         return null;
      }

      List<Parameter> parameters = new ArrayList<>();
      for(Entry<String, Object> keyValue : map.entrySet()) {
         Parameter parameter = convertToParameter(keyValue);
         if (parameter != null) {
            parameters.add(parameter);
         }
      }
      if (parameters.isEmpty()) {
         return null;
      }

      return parameters.toArray(new Parameter[parameters.size()]);
   }

   private static Parameter convertToParameter(Entry<String, Object> keyValue) {
      if (keyValue == null) {
         return null;
      }

      String name = keyValue.getKey();
      Object rawValue = keyValue.getValue();
      String value = null;
      if (rawValue != null) {
         // Non-string values are stored as their toString text, and a null value stays null.
         value = rawValue.toString();
      }

      Parameter result = new Parameter();
      result.setName(name);
      result.setValue(value);
      return result;
   }

   private static DynamicObject convertToDynamicObject(Configuration configuration) {
      if (configuration == null) {
         return null;
      }

      Parameter[] parameters = configuration.getParameters();
      // A configuration without parameters yields null instead of an empty object.
      if (parameters == null || parameters.length == 0) {
         return null;
      }

      int size = parameters.length;
      DynamicObject result = new DynamicObject();
      result.properties = new NameValuePair[size];
      int count = 0;
      for (Parameter param : parameters) {
         // Each parameter becomes one name-value pair, in the manager's order.
         result.properties[count++] = new NameValuePair(param.getName(), param.getValue());
      }

      return result;
   }

   private static TypeNodeDescriptor convertToTypeNodeDescriptor(ConfigurationDefinition definition) {
      if (definition == null) {
         return null;
      }

      TypeNodeDescriptor typeNode = new TypeNodeDescriptor();
      TypeDescriptor typeDescriptor = definition.getMetadata();
      typeNode.name = typeDescriptor.getName();
      typeNode.properties = convertToPropertyNodeDescriptor(typeDescriptor.getProperties());
      typeNode.title = LocalizationUtil.getLocalizedMessage(typeDescriptor.getTitle());
      String descriptionKey = typeDescriptor.getDescription();
      typeNode.description = LocalizationUtil.getLocalizedMessage(descriptionKey);
      // Options become string tags, or null when there are none.
      typeNode.tags = convertToMap(typeDescriptor.getOptions());

      return typeNode;
   }

   private static PropertyNodeDescriptor[] convertToPropertyNodeDescriptor(
         PropertyDescriptor[] propertyDescriptors) {
      if (propertyDescriptors == null) {
         return null;
      }

      List<PropertyNodeDescriptor> list = new ArrayList<PropertyNodeDescriptor>();
      for(PropertyDescriptor propertyDescriptor : propertyDescriptors) {
         PropertyNodeDescriptor pnd = new PropertyNodeDescriptor();
         pnd.staticValueSpace = convertToRfwXSFacet(propertyDescriptor.getStaticValueSpace());
         String descriptionKey = propertyDescriptor.getDescription();
         pnd.description = LocalizationUtil.getLocalizedMessage(descriptionKey);
         pnd.immutable = propertyDescriptor.getImmutable();
         // isOptional is copied only when the manager supplies it; otherwise the descriptor keeps
         // its own default.
         if (propertyDescriptor.getOptional() != null) {
            pnd.isOptional = propertyDescriptor.getOptional();
         }
         pnd.name = propertyDescriptor.getName();
         pnd.tags = convertToMap(propertyDescriptor.getOptions());
         String titleKey = propertyDescriptor.getTitle();
         pnd.title = LocalizationUtil.getLocalizedMessage(titleKey);
         // The SCM type name is mapped to a client type name, falling back to string.
         pnd.valueTypeName = convertToRfwType(propertyDescriptor.getType().getName());

         list.add(pnd);
      }

      // Reached only for an empty input array, which is returned as null.
      if (list.isEmpty()) {
         return null;
      }

      return list.toArray(new PropertyNodeDescriptor[list.size()]);
   }

   private static XSFacet[] convertToRfwXSFacet(
         com.vmware.vim.binding.sca.configuration.metadata.XSFacet[] cisXsFacets) {
      if (cisXsFacets == null || cisXsFacets.length == 0) {
         return null;
      }

      List<XSFacet> xsFacetList = new ArrayList<XSFacet>();
      for (com.vmware.vim.binding.sca.configuration.metadata.XSFacet cisXsFacet : cisXsFacets) {
         // CIS XSFacet type choice may be null, we skip those in the conversion.
         if ((cisXsFacet.getType() != null) && (cisXsFacet.getType().getChoice() != null)) {
            XSFacet rfwXsFacet = new XSFacet();
            // valueOf needs the choice text to match an XSFacetType constant name exactly and
            // throws IllegalArgumentException otherwise.
            rfwXsFacet.type = XSFacetType.valueOf(cisXsFacet.getType().getChoice());
            rfwXsFacet.value = cisXsFacet.getValue();
            xsFacetList.add(rfwXsFacet);
         } else {
            _logger.warn("CIS XSFacet type choice is null.");
         }
      }

      // Can be an empty array when every facet was skipped, whereas empty input returns null.
      return xsFacetList.toArray(new XSFacet[xsFacetList.size()]);
   }

   private static Map<String, String> convertToMap(KeyAnyValue[] options) {
      if (options == null || options.length == 0) {
         return null;
      }

      Map<String, String> result = new HashMap<String, String>();
      for (KeyAnyValue option : options) {
         // Options with a null key are dropped; a null value is kept as a null string.
         if (option.getKey() != null) {
            Object value = option.getValue();
            String stringValue = null;
            if (value != null) {
               stringValue = option.getValue().toString();
            }
            result.put(option.getKey(), stringValue);
         }
      }
      return result;
   }

   /**
    * Matches the type name case-insensitively against the enum names: decimal, double and float
    * map to float, long to long, integer, short and byte to int, and boolean and string to
    * themselves, so Integer gives int. Null or unknown names become string after an error log.
    */
   private static String convertToRfwType(String scmType) {
      if (scmType == null) {
         _logger.error("SCM type is null.");
         return "string";
      }

      if (ScmDataTypes.DECIMAL.toString().equalsIgnoreCase(scmType)) {
         return "float";
      }
      if (ScmDataTypes.DOUBLE.toString().equalsIgnoreCase(scmType)) {
         return "float";
      }
      if (ScmDataTypes.FLOAT.toString().equalsIgnoreCase(scmType)) {
         return "float";
      }
      if (ScmDataTypes.LONG.toString().equalsIgnoreCase(scmType)) {
         return "long";
      }
      if (ScmDataTypes.INTEGER.toString().equalsIgnoreCase(scmType)) {
         return "int";
      }
      if (ScmDataTypes.SHORT.toString().equalsIgnoreCase(scmType)) {
         return "int";
      }
      if (ScmDataTypes.BYTE.toString().equalsIgnoreCase(scmType)) {
         return "int";
      }
      if (ScmDataTypes.BOOLEAN.toString().equalsIgnoreCase(scmType)) {
         return "boolean";
      }
      if (ScmDataTypes.STRING.toString().equalsIgnoreCase(scmType)) {
         return "string";
      }

      // Unknown types fall back to string.
      _logger.error("SCM type is unknown. Attempting to convert to RFW string.");
      return "string";
   }

   /**
    * Overwrites each title key with its localized text in place and returns the same array;
    * definitions without metadata are left alone.
    */
   private static ConfigurationDefinition[] localizeResourceTitles(ConfigurationDefinition[] definitions) {
      for (ConfigurationDefinition definition: definitions) {
         TypeDescriptor typeDescriptor = definition.getMetadata();
         if (typeDescriptor != null) {
            String titleKey = typeDescriptor.getTitle();
            String title = LocalizationUtil.getLocalizedMessage(titleKey);
            typeDescriptor.setTitle(title);
         }
      }
      return definitions;
   }

   /**
    * A null service maps to a null ID, which the public lookups treat as missing input.
    */
   private static String getServiceId(InternalServiceInfo service) {
      if (service == null) {
         return null;
      }
      return service.getServiceId();
   }

   /**
    * SCM data type names recognized when converting to RFW types.
    */
   private static enum ScmDataTypes {
      DECIMAL,
      INTEGER,
      DOUBLE,
      BYTE,
      FLOAT,
      SHORT,
      LONG,
      BOOLEAN,
      STRING,
   }
}
