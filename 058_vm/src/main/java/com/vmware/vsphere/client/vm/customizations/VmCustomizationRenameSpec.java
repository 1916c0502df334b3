/*
 * Rename request; validate() fills validatedName with a unique form of newName, which apply() then
 * renames oldName to.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationRenameSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String oldName;
   public String newName;
   public String validatedName;
}
