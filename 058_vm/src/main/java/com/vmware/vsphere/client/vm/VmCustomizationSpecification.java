package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vise.core.model.data;

/**
 * VmCustomizationSpecification is a data object that wraps a Specification object.
 */
@data
public class VmCustomizationSpecification extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Specification spec;
}
