/*
 * Import validation input: raw spec XML text plus the manager that parses it and whose encryption
 * key it is checked against.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationImportValidationSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String customizationSpecText;
   public ManagedObjectReference customizationSpecManager;
}
