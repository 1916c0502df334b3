package com.vmware.vsphere.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.Future;

/**
 * Internal interface used as thin wrapper around the future-task creation.
 */
public interface VcTaskMonitor {
   /**
    * Monitor task moRef.
    */
   public <T> Future<T> monitorTask(ManagedObjectReference taskMoRef);

   /**
    * Gives a blocking future typed on a task reference, apart from monitoring an existing task.
    */
   public BlockingFuture<ManagedObjectReference> createVcTaskFuture();
}
