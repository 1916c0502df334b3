package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;

import java.util.Map;

/**
 * Exposes methods to find the custom parent of a ManagedEntity
 * and whether a parent is a valid one.
 */
public interface ManagedEntityParentLocator {
   
/**
    * Calculates the mapping between entities and their custom parents. An entity is skipped if it
    * has no custom parent set.
    * @param serverObjects entities
    * @return mapping between entities and their custom parents
    */
   public Map<ManagedObjectReference, OperationResult> locateCustomParents(ManagedObjectReference... serverObjects);

   /**
    * Verify if the specified Custom Parent is "related" to the specified ManagedObjectReference.
    * 
    * In sense of validation the related Custom Parent must be either the real parent 
    * or the current location of the specified object.
    * 
    * @param nestedEntity
    * @param customParent
    * 
    * @return True - if the specified object could be related with the specified Custom Parent.
    */
   public boolean customParentRelated(ManagedObjectReference nestedEntity, 
         ManagedObjectReference customParent);
}
