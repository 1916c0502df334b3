/*
 * Holds a virtual machine's reference and name, as grouped per host by the I/O filter property
 * queries.
 */
package com.vmware.vsphere.client.storage.iofilters.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VmData() {
   }

   public ManagedObjectReference vmReference;

   public String vmName;
}
