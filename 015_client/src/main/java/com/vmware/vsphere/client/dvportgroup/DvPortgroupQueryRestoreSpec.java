/*
 * Data object for a restore query: a from-memory flag and an optional byte array holding file
 * configuration.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class DvPortgroupQueryRestoreSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public boolean fromMemory;
   @optional
   public byte[] fileConfig;
}
