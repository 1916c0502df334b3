/*
 * Carries a VM's notes as a single string field.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmNotesSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String notes;
}
