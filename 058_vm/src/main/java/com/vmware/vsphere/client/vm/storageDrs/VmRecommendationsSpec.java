/*
 * Data object, creatable for VirtualMachine, carrying an optional managed object reference and an
 * array of recommendation key strings.
 */
package com.vmware.vsphere.client.vm.storageDrs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

@data
@creates("VirtualMachine")
public class VmRecommendationsSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * May be left unset.
    */
   @optional
   public ManagedObjectReference moRef;

   public String[] recommendations;
}
