/*
 * Carries one cluster host's row for an I/O filter: its reference and name, issues reported for
 * it, all its VMs, and those using the filter.
 */
package com.vmware.vsphere.client.storage.iofilters.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class HostFilterData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public HostFilterData() {
   }

   public ManagedObjectReference hostReference;

   public String hostName;

   public Exception[] issues;

   public VmData[] ioFilterVms;

   public VmData[] hostVms;
}
