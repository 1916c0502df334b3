/*
 * Import request: an already parsed spec item and the manager to create it in; the provider
 * renames the item to a unique name first.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationImportSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public CustomizationSpecItem customizationSpecItem;
   public ManagedObjectReference customizationSpecManager;
}
