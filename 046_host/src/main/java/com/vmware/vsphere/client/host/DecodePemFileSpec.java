/*
 * Data object whose single field, file, carries a file's raw bytes as a byte array.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class DecodePemFileSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public byte[] file;
}
