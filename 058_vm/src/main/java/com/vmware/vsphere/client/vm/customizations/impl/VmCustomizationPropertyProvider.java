/*
 * Serves two read-only properties of a customization spec manager: a named spec item, and that
 * item rendered as XML text. Each getter resolves the manager from its reference, fetches the item
 * by name, and lets any exception propagate to the caller. The XML text is the form that the
 * validator's checkImport parses back with xmlToSpecItem.
 */
package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmCustomizationPropertyProvider implements
      PropertyProviderBean {

   private static final Log _logger = LogFactory
         .getLog(VmCustomizationPropertyProvider.class);

   /**
    * Registered for the CustomizationSpecManager type; the name argument selects which spec is
    * returned.
    */
   @type("CustomizationSpecManager")
   public CustomizationSpecItem getCustomizationSpec(
         ManagedObjectReference cstMgrRef, String name) throws Exception {

      _logger.debug("getCustomizationSpec for " + name);

      CustomizationSpecManager cstMgr = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(cstMgrRef);
      CustomizationSpecItem result = cstMgr.get(name);
      return result;
   }

   @type("CustomizationSpecManager")
   public String getSpecItemXMLText(ManagedObjectReference cstMgrRef, String specName) throws Exception {

      _logger.debug("getSpecItemXMLText " + specName);

      CustomizationSpecManager cstMgr = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(cstMgrRef);
      CustomizationSpecItem specItem = cstMgr.get(specName);
      // The manager itself does the serialization.
      String text = cstMgr.specItemToXml(specItem);
      return text;
   }
}
