// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.cis.cm.site;

import com.vmware.vim.binding.vmodl.DataObject;

/** A folder of the component manager's site tree: its id, its parent's id and its name. */
public class FolderImpl extends DataObject {

   private static final long serialVersionUID = 1L;

   public String id;
   public String parentId;
   public String displayName;

   public FolderImpl() {
   }

   public FolderImpl(String id, String parentId, String displayName) {
      this.id = id;
      this.parentId = parentId;
      this.displayName = displayName;
   }
}
