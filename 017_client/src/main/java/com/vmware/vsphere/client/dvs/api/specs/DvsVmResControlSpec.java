package com.vmware.vsphere.client.dvs.api.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Contains the reservations and limits in the allocation model for all VMs for a given DVS MO
 *
 */
@data
public class DvsVmResControlSpec extends DataObjectImpl {
   /**
    * Fixed version id for Java serialization; changing it stops instances written under the old id
    * from being read back.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The high share value
    */
   public int highShareValue;

   /**
    * The list of all VM-s in this DVS
    */
   public VmResControlSpec[] vmResControlSpec;

   /**
    * The MO reference of the dvs
    */
   public ManagedObjectReference dvsRef;
}
