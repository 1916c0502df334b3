package com.vmware.vsphere.client.attribute;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Holds data, related to the operation of the custom field:
 * which operation will be performed (add, remove, rename, edit) and the
 * custom field (key, owner, name, value)
 *
 */
@data
public class CustomFieldSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * ADD reads name, typeName, owner and value. EDIT reads owner, name and value. REMOVE reads
    * key. RENAME reads key and name.
    */
   public enum OperationId {
      ADD, REMOVE, RENAME, EDIT
   }

   /**
    * The operation identifier
    */
   public OperationId operationId;

   /**
    * custom field key
    */
   public int key;

   /**
    * custom field owner
    */
   public ManagedObjectReference owner;

   /**
    * custom field value
    */
   public String value;

   /**
    * custom field name
    */
   public String name;

   /**
    * custom field type name
    */
   public String typeName;
}
