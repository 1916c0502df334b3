/*
 * Groups VM resource control entries for one switch with a high share value.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DvsVmResControlSpec {
   public ManagedObjectReference dvsRef;
   public int highShareValue;

   public VmResControlSpec[] vmResControlSpec;
}
