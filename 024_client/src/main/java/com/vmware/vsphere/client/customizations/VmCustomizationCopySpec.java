/*
 * Request object naming an existing customization spec to duplicate and the manager reference it
 * lives in; the copy's unique name is derived by the mutation provider.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

@data
@creates("CustomizationSpecItem")
public class VmCustomizationCopySpec extends DataObjectImpl{
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Name of the source spec, which is also inserted into the localized copy-name pattern.
     */
    public String specName;
    public ManagedObjectReference customizationSpecManager;
}
