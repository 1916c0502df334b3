package com.vmware.vsphere.client.rp;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

/**
 * Contains the needed specification info to create
 * or update resource pool.
 *
 */
@data @creates("ResourcePool")
public class ResourcePoolSpec extends DataObjectImpl {

   /**
    * Fixed serialization version; changing it stops previously serialized specs from being read
    * back.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Only used in create operations. 
    * Parent of the new resource pool.
    */
   public ManagedObjectReference parent;
   
   /**
    * Name of the resource pool to be created or updated.
    */
   public String name;
   
   /** Configuration for the resource pool to be created or updated */
   public ResourceConfigSpec configSpec;
}
