/*
 * Names the spec that remove() deletes from the given manager; the name is echoed back as the
 * result.
 */
package com.vmware.vsphere.client.vm.customizations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmCustomizationRemovalSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String specName;
}
