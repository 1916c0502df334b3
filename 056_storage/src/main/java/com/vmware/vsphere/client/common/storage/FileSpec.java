package com.vmware.vsphere.client.common.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vise.core.model.data;

/**
 * Specification of a datastore browser file query.
 */
@data
public class FileSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   // The datastore path the search starts at
   public String datastorePath;

   public DatastoreBrowser.SearchSpec searchSpec;

   // Whether the sub-folders of datastorePath are searched too
   public boolean subFolders;
}
