/*
 * Outcome of checking imported spec text: the parsed item, possibly with passwords reset, and
 * whether its encryption key matched the manager's.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationImportValidationResult extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public CustomizationSpecItem customizationSpecItem;
   public Boolean validationSucceeded;
}
