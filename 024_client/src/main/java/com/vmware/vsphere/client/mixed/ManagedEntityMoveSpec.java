package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * 
 * Specification to move {@link ManagedObjectReference} entities
 * to the custom parent depends on the type and the name of the parent.
 *
 */
@data
public class ManagedEntityMoveSpec extends DataObjectImpl {

   /**
    * The entities and attributes arrays are independent. Nothing here ties an attribute to a
    * particular entity.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Entities to be moved.
    */
   public ManagedObjectReference[] entities;
   
   /**
    * Extra attributes passed to the custom parent provider.
    */
   public Object[] attributes;
}
