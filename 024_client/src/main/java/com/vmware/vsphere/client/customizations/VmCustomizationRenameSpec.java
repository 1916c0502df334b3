/*
 * Rename request; validation fills validatedName with a unique, length-limited form of newName,
 * which the rename then applies.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationRenameSpec  extends DataObjectImpl{
    private static final long serialVersionUID = 1L;
    
    
    
    public String oldName;
    public String newName;
    public String validatedName;
}
