/*
 * Bundles the source and target references, a new name and a vApp CloneSpec as public fields, with
 * no checks.
 */
package com.vmware.vsphere.client.vapp;

import com.vmware.vim.binding.vim.vApp.CloneSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VAppCloneSpec {

   public ManagedObjectReference source;
   public ManagedObjectReference target;
   public String name;
   public CloneSpec cloneSpec;

}
