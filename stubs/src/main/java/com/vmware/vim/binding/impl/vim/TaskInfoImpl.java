// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.TaskInfo;

/** Implementation of {@link TaskInfo}. */
public class TaskInfoImpl extends TaskInfo {

   private static final long serialVersionUID = 1L;
}
