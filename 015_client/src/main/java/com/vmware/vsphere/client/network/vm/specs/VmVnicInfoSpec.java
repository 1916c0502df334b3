/*
 * Data object pairing a virtual machine reference with an array of integer device keys.
 */
package com.vmware.vsphere.client.network.vm.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmVnicInfoSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vmRef;

   public int[] deviceKey;

}
