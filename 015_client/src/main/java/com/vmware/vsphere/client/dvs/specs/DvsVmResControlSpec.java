package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Spec for storing information of VM NETWORK RESOURCE ALLOCATION 
 */

@data
public class DvsVmResControlSpec extends DataObjectImpl {
   
   /**
    * Default serial version id
    */
   private static final long serialVersionUID = 1L;
   /**
    * Managed object reference of dvs.
    */
   public ManagedObjectReference dvsRef;
   
   /**
    * VM Res Control Spec array
    */
   public VmResControlSpec[] vmResControlSpec;
   
   /**
    * The max value of shares which corresponds to HIGH shares 
    * level.
    */
   public int highShareValue;
}
