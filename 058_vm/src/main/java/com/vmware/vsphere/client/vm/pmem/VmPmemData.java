package com.vmware.vsphere.client.vm.pmem;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Data structure to hold information for PMem VM.
 *
 * <pre>
 *  {
 *     // VM managed obect reference
*      vmRef : MobRef,
* 
*      // VM name
*      name : string
*  }
* </pre>
*/
@data
public class VmPmemData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   /**
    * Fields start null and are set directly by the caller after construction.
    */
   public VmPmemData() {
   }

   /** Managed object reference */
   public ManagedObjectReference vmRef;

   /** VM name */
   public String name;
}
