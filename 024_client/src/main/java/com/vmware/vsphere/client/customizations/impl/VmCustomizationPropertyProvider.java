package com.vmware.vsphere.client.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves information about customizations objects.
 */
public class VmCustomizationPropertyProvider implements PropertyProviderBean {
    
    private static final Log _logger = LogFactory.getLog(VmCustomizationPropertyProvider.class);
    
    /**
     * A regular data provider method.
     *
     * @param customizationSpecManager
     * @param customizationName
     * @return the customization spec item
     * @throws Exception
     */
    @type(value = "CustomizationSpecManager")
    public CustomizationSpecItem getCustomizationSpec(final ManagedObjectReference customizationSpecManager, final String customizationName)
            throws Exception {
        _logger.debug("getCustomizationSpec for " + customizationName);
        // The reference must resolve to a CustomizationSpecManager or the cast throws. Unlike the
        // mutation provider, exceptions here propagate to the caller.
        final CustomizationSpecManager vimCustomizationSpecManager = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(customizationSpecManager);
         
        //get spec item
        CustomizationSpecItem vmCustomizationSpecItem = vimCustomizationSpecManager.get(customizationName);
        return vmCustomizationSpecItem;
    }
    
    /**
     * A regular data provider method.
     *
     * @param customizationManager
     * @param customizationName
     * @return XML representation of vm customization
     * @throws Exception
     */
    @type(value = "CustomizationSpecManager")
    public String getSpecItemXMLText(final ManagedObjectReference customizationManager, 
            final String customizationName) throws Exception {
        _logger.debug("getSpecItemXMLText " + customizationName);
        // Two server calls, fetching the item and then converting it; an exception in either one
        // propagates.
        final CustomizationSpecManager vimCustomizationManager = (CustomizationSpecManager)ManagedObjectUtil.getManagedObject(customizationManager);
        
        //get spec item
        CustomizationSpecItem vmCustomizationSpecItem = vimCustomizationManager.get(customizationName);
        //convert it to xml
        String specXmlData = vimCustomizationManager.specItemToXml(vmCustomizationSpecItem);
        return specXmlData;
    }
    
}
