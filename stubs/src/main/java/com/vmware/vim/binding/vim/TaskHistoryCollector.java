// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface TaskHistoryCollector extends ManagedObject {
   TaskInfo[] getLatestPage();
   TaskInfo[] readNext(int maxCount);
   TaskInfo[] readPrev(int maxCount);
   void reset();
   void remove();
   void remove(Future<Void> result);
   void setLatestPageSize(int maxCount);
}
