/*
 * Pairs a managed object reference with that object's name as public fields.
 */
package com.vmware.vsphere.client.vcextension.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.Validate;

/**
 * Managed object reference and the name of the object.
 */
public class H5NamedMoRef {

   public ManagedObjectReference managedObjectReference;
   public String managedObjectName;

   /**
    * Validate rejects a null reference or name with an IllegalArgumentException before either
    * field is set.
    */
   public H5NamedMoRef(ManagedObjectReference moRef, String name) {
      Validate.notNull(moRef, "Managed object reference must not be null");
      Validate.notNull(name, "Name must not be null");

      this.managedObjectReference = moRef;
      this.managedObjectName = name;
   }

   /**
    * Performs no validation, so both fields start null until assigned.
    */
   public H5NamedMoRef() {
   }

}
