package com.vmware.vsphere.client.attribute;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Represents data for custom- and global attributes, used to create/edit custom or
 * global attribute.
 **/
@data
public class AttributeSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * A ref to the object that own the data object
    */
   public ManagedObjectReference ownerRef;

   /**
    * In add, a null or empty value only defines the field; apply sets nothing when the value is
    * blank after trimming.
    */
   public String value;
   public String name;
   public String typeName;

   /**
    * key is non-zero only when editing an attribute. It
    * represents the unique identifier of the attribute
    */
   public int key;
}
