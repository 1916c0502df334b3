/*
 * Carries a spec name whose existence in the manager is checked by the name validation call.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationNameValidationSpec  extends DataObjectImpl{
    private static final long serialVersionUID = 1L;
    
    
    
    public String specName;
}
