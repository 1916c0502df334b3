/*
 * Import validation request holding raw spec text, which the validator parses as XML through the
 * manager resolved from the given reference.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationImportValidationSpec  extends DataObjectImpl{
    private static final long serialVersionUID = 1L;
    
    
    
    public String customizationSpecText;
    public ManagedObjectReference customizationSpecManager;
}
