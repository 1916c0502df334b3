/*
 * Outcome of checking imported spec text: the parsed item, and whether its encryption key matched
 * the target manager's key.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationImportValidationResult extends DataObjectImpl {
    private static final long serialVersionUID = 1L;
    
    
    
    public CustomizationSpecItem customizationSpecItem;
    public Boolean validationSucceeded;
}
