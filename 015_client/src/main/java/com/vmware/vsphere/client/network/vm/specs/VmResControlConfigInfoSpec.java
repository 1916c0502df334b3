/*
 * Data object grouping per-VM network adapter specs with three integer values: highShareValue,
 * maxReservation and maxLimit.
 */
package com.vmware.vsphere.client.network.vm.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmResControlConfigInfoSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VmVnicSpec[] vmVnicSpec;

   public int highShareValue;

   public int maxReservation;

   public int maxLimit;

}
