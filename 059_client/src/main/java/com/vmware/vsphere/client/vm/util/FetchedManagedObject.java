/*
 * Pairs a managed object reference with the managed object fetched for it, fixing both at
 * construction so callers can pass them around together.
 */
package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Provides a mor-mo pair
 */
public class FetchedManagedObject<T extends ManagedObject> {

   private final ManagedObjectReference _mor;
   private final T _managedObject;


   public FetchedManagedObject(ManagedObjectReference mor, T managedObject) {
      _mor = mor;
      _managedObject = managedObject;
   }


   public ManagedObjectReference getMor() {
      return _mor;
   }


   public T getManagedObject() {
      return _managedObject;
   }
}
