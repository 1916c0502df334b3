/*
 * Holds a single removal option for a VM.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmRemovalSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Starts as false, so this boxed Boolean is non-null unless it is set to null.
    */
   public Boolean deleteFromDisk = false;
}
