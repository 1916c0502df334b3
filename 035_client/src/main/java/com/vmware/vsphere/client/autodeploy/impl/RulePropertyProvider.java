/*
 * Answers queries on a vCenter root folder with the rule attributes its Auto Deploy server
 * supports, each with a display label. getSupportedAttributes gets the Auto Deploy service from
 * the folder's server GUID and asks its rule manager for the attribute list. localizeAttributes
 * then turns each attribute into a RuleAttributeInfo, with the label taken from the
 * known-attributes map and the "autodeployservice" bundle.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.rbd.RuleManager.Attribute;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.autodeploy.rule.RuleAttributeInfo;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rule property provider implementation
 */
public class RulePropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(RulePropertyProvider.class);

   AutoDeployServiceFactory _serviceFactory;
   /**
    * Maps attribute names to resource keys; the constructor replaces the empty default.
    */
   Map<String, String> _knownSupportedAttributes = Collections.emptyMap();

   public RulePropertyProvider(AutoDeployServiceFactory serviceFactory, Map<String, String> knownSupportedAttributes) {
      this._serviceFactory = serviceFactory;
      this._knownSupportedAttributes = knownSupportedAttributes;
   }

   @type("Folder")
   public RuleAttributeInfo[] getSupportedAttributes(ManagedObjectReference vcRootFolder) {
      // Starts empty so that a service without a rule manager yields an empty result rather than
      // null.
      Attribute[] supportedAttributes = new RuleManager.Attribute[0];

      AutoDeployService autoDeployService = _serviceFactory.getService(vcRootFolder.getServerGuid());
      RuleManager ruleManager = autoDeployService.getRuleManager();
      if (ruleManager != null) {
         supportedAttributes = ruleManager.retrieveAttributeList();
      }
      return localizeAttributes(supportedAttributes);
   }

   private RuleAttributeInfo[] localizeAttributes(Attribute[] attributes) {
      // A null list from the server also gives an empty array; otherwise the output keeps the
      // server's order, one entry per attribute.
      if (attributes == null) {
         return new RuleAttributeInfo[0];
      }
      int attributesLength = attributes.length;
      RuleAttributeInfo[] attributesInfo = new RuleAttributeInfo[attributesLength];

      for (int i = 0; i < attributesLength; i++) {
         Attribute supportedAttribute = attributes[i];
         attributesInfo[i] = createRuleAttributeInfo(supportedAttribute);
      }

      return attributesInfo;
   }

   private RuleAttributeInfo createRuleAttributeInfo(Attribute attribute) {
      RuleAttributeInfo info = new RuleAttributeInfo();
      info.name = attribute.name;
      info.type = attribute.type;
      info.label = getLocalizedAttributeName(attribute.name);
      return info;
   }

   private String getLocalizedAttributeName(String attribute) {
      String label;
      // An unknown attribute keeps its raw name as the label and logs a warning each time it is
      // localized.
      if (_knownSupportedAttributes.containsKey(attribute)) {
         String key = _knownSupportedAttributes.get(attribute);
         label = ResourceUtil.getString("autodeployservice",
               key,
               RulePropertyProvider.class.getClassLoader());
      } else {
         label = attribute;
         _logger.warn(String.format("Rule attribute '%s' is unknown to the client.", attribute));
      }
      return label;
   }
}
