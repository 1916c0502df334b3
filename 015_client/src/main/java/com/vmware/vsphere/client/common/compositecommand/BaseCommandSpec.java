package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Specs form a tree through dependentSpecs. The engine turns children into commands only after
 * their parent succeeds, and skips null entries with a warning.
 */
@data
public class BaseCommandSpec extends DataObjectImpl {
   
   private static final long serialVersionUID = 1L;
   
   /**
    * Reference to the object/entity which is considered to be the affected
    * entity after the execution of this command. This property has two 
    * important and mutually exclusive cases:
    * 
    * 1. If the command is to modify an object (e.g. "edit vds") this is the 
    *    reference to the object that needs to be modified.
    * 
    * 2. If the command is to create new object (e.g. "create dvpg") this is 
    *    the reference to the parent object where the new object should be created.
    * 
    */
   public ManagedObjectReference mor = null;
   
   /**
    * Specifications for commands which depend on successful execution of the 
    * given spec.
    */
   public BaseCommandSpec[] dependentSpecs;
}
