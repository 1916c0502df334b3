package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides properties for VM Customization SpecItems
 */
public class VmCustomizationPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(VmCustomizationPropertyProvider.class);

   /**
    * @param cstMgrRef CustomizationSpecManager MoRef
    * @param name CustomizationSpecItem name
    * @return resolved CustomizationSpecItem object
    * @throws Exception
    */
   @type("CustomizationSpecManager")
   public CustomizationSpecItem getCustomizationSpec(ManagedObjectReference cstMgrRef, String name) throws Exception {
      // Each call resolves the manager from the MoRef again. An unknown name fails on the server
      // call, not here.
      _logger.debug("getCustomizationSpec for " + name);

      CustomizationSpecManager cstMgr = (CustomizationSpecManager) ManagedObjectUtil. getManagedObject(cstMgrRef);
      CustomizationSpecItem result = cstMgr.get(name);
      return result;
   }
   /**
    * @param cstMgrRef CustomizationSpecManager MoRef
    * @param specName CustomizationSpecItem name
    * @return resolved CustomizationSpecItem object XML text
    * @throws Exception
    */
   @type("CustomizationSpecManager")
   public String getSpecItemXMLText(ManagedObjectReference cstMgrRef, String specName) throws Exception {
      _logger.debug("getSpecItemXMLText " + specName);

      CustomizationSpecManager cstMgr = (CustomizationSpecManager) ManagedObjectUtil. getManagedObject(cstMgrRef);
      CustomizationSpecItem specItem = cstMgr.get(specName);
      // A second server call. The manager turns the fetched item into its XML text.
      String text = cstMgr.specItemToXml(specItem);
      return text;
   }
}
