/*
 * Names an existing customization spec and its manager; the mutation provider duplicates that spec
 * under a unique, localized copy name.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

@data
@creates("CustomizationSpecItem")
public class VmCustomizationCopySpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String specName;
   public ManagedObjectReference customizationSpecManager;
}
