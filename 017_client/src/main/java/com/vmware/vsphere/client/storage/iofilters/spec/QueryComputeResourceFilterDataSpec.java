/*
 * Carries a single filter identifier in a serializable data object marked with the data
 * annotation.
 */
package com.vmware.vsphere.client.storage.iofilters.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class QueryComputeResourceFilterDataSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String filterId;
}
