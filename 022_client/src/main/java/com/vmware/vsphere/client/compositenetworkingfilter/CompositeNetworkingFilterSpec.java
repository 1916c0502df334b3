/*
 * Plain holder of the criteria for filtering networking objects: networks, hosts, VMs, port keys
 * and key ranges, plus a flag that starts false.
 */
package com.vmware.vsphere.client.compositenetworkingfilter;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class CompositeNetworkingFilterSpec {
   public ManagedObjectReference[] networks;
   public ManagedObjectReference[] hosts;
   public ManagedObjectReference[] vms;
   public String[] portKeys;
   public NumericRange[] portKeyRanges;
   public boolean includeOnlyNonEmptyPortgroups;

   public CompositeNetworkingFilterSpec() {
      this.includeOnlyNonEmptyPortgroups = false;
   }
}
