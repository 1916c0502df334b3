package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmVnicInfoSpec {

   public ManagedObjectReference vmRef;

   // Keys of the vnic devices of the vm referenced by vmRef.
   public int[] deviceKey;
}
