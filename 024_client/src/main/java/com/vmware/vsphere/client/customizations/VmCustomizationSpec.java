/*
 * Create request holding the spec item to store, the manager reference, and flags choosing whether
 * Sysprep local admin and domain passwords are encrypted before sending.
 */
package com.vmware.vsphere.client.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

@data
@creates("CustomizationSpecItem")
public class VmCustomizationSpec extends DataObjectImpl{
    private static final long serialVersionUID = 1L;
    
    public CustomizationSpecItem config;
    public boolean encryptAdminPassword;
    public boolean encryptDomainPassword;
    public ManagedObjectReference customizationSpecManager;
}
