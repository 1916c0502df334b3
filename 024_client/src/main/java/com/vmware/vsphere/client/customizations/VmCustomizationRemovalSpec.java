/*
 * Carries only the name of the customization spec to delete from a manager.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationRemovalSpec  extends DataObjectImpl{
    private static final long serialVersionUID = 1L;
    
    
    
    public String specName;
}
