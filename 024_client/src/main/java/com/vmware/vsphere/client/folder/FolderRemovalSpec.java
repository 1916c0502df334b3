package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Specification to remove a folder; for a virtual machine folder, whether its virtual machines are
 * deleted from disk too (else they are only unregistered).
 */
@data
public class FolderRemovalSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Boolean deleteFromDisk;
}
