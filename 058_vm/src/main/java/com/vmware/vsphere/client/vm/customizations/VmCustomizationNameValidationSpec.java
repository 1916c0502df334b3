/*
 * Spec name to check; validation returns true when the manager already has that name.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationNameValidationSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String specName;
}
