// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.cis.cm;

import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.impl.cis.cm.site.FolderImpl;

/** Implementation of {@link SearchCriteria}, with the result fields and the folder to search in. */
public class SearchCriteriaImpl extends SearchCriteria {

   private static final long serialVersionUID = 1L;

   public String[] resultFieldList;
   public FolderImpl folder;

   public void setResultFieldList(String[] resultFieldList) {
      this.resultFieldList = resultFieldList;
   }

   public void setFolder(FolderImpl folder) {
      this.folder = folder;
   }
}
