/*
 * Serves the list of rule attributes that the Auto Deploy server supports, queried on the vCenter
 * root folder, and pairs each attribute with a display label. getSupportedAttributes fetches the
 * server's attribute list through the service factory. localizeAttributes then converts each
 * entry, resolving labels from the injected map of attribute names to resource keys.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.rule.RuleAttributeInfo;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulePropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(RulePropertyProvider.class);

   AutoDeployServiceFactory _serviceFactory;

   /**
    * The constructor replaces this empty default with its argument.
    */
   Map<String, String> _knownSupportedAttributes = Collections.emptyMap();

   public RulePropertyProvider(AutoDeployServiceFactory serviceFactory,
         Map<String, String> knownSupportedAttributes) {
      _serviceFactory = serviceFactory;
      _knownSupportedAttributes = knownSupportedAttributes;
   }

   /**
    * The folder's server GUID selects the Auto Deploy service. When that service has no rule
    * manager, the empty array is used, so the caller gets an empty result rather than an error.
    */
   @type("Folder")
   public RuleAttributeInfo[] getSupportedAttributes(ManagedObjectReference vcRootFolder) {
      RuleManager.Attribute[] supportedAttributes = new RuleManager.Attribute[0];
      AutoDeployService autoDeployService =
            _serviceFactory.getService(vcRootFolder.getServerGuid());
      RuleManager ruleManager = autoDeployService.getRuleManager();
      if (ruleManager != null) {
         supportedAttributes = ruleManager.retrieveAttributeList();
      }
      return localizeAttributes(supportedAttributes);
   }

   private RuleAttributeInfo[] localizeAttributes(RuleManager.Attribute[] attributes) {
      // A null list from the server is also mapped to an empty array; otherwise the output keeps
      // the input's order and length.
      if (attributes == null) {
         return new RuleAttributeInfo[0];
      }

      int attributesLength = attributes.length;
      RuleAttributeInfo[] attributesInfo = new RuleAttributeInfo[attributesLength];

      for (int i = 0; i < attributesLength; i++) {
         RuleManager.Attribute supportedAttribute = attributes[i];
         attributesInfo[i] = createRuleAttributeInfo(supportedAttribute);
      }
      return attributesInfo;
   }

   private RuleAttributeInfo createRuleAttributeInfo(RuleManager.Attribute attribute) {
      RuleAttributeInfo info = new RuleAttributeInfo();
      info.name = attribute.name;
      info.type = attribute.type;
      info.label = getLocalizedAttributeName(attribute.name);
      return info;
   }

   /**
    * An attribute absent from the map is logged and labelled with its own name; a known attribute
    * is read from the autodeployservice bundle using the key the map gives.
    */
   private String getLocalizedAttributeName(String attribute) {
      String label;
      if (_knownSupportedAttributes.containsKey(attribute)) {
         String key = _knownSupportedAttributes.get(attribute);
         label = ResourceUtil.getString("autodeployservice", key,
               RulePropertyProvider.class.getClassLoader());

      } else {
         label = attribute;
         _logger.warn(String.format("Rule attribute '%s' is unknown to the client.",
               attribute));
      }
      return label;
   }

}
