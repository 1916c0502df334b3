/*
 * Import request carrying an already parsed spec item plus the target manager reference; the
 * item's name is replaced with a unique one before it is created.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationImportSpec  extends DataObjectImpl{
    private static final long serialVersionUID = 1L;
    
    
    
    public CustomizationSpecItem customizationSpecItem;
    public ManagedObjectReference customizationSpecManager;
}
