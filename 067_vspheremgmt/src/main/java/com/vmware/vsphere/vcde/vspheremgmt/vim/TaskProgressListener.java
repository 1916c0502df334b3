package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A simple listener that can be hooked to task progress updated event.
 *
 */
public interface TaskProgressListener {

   /**
    * Call back method when task progress is updated.
    *
    * @param task
    * The task mor.
    * @param progress
    * The current progress.
    */
   void progressUpdated(ManagedObjectReference task, int progress);
}
