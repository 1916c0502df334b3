/*
 * Data object holding filter criteria for a composite networking query: network, host and VM
 * references, port keys and port key ranges, and a flag that defaults to false.
 */
package com.vmware.vsphere.client.compositenetworkingfilter;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class CompositeNetworkingFilterSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference[] networks;
   public ManagedObjectReference[] hosts;
   public ManagedObjectReference[] vms;

   public String[] portKeys;

   public NumericRange[] portKeyRanges;
   public boolean includeOnlyNonEmptyPortgroups = false;
}
