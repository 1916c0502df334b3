/*
 * Contract for futures that complete when a vSphere task ends, either from a known task reference
 * or once a call sets one.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface VcTaskMonitor {
   <T> ListenableFuture<T> monitorTask(ManagedObjectReference task);
   <T> ListenableFuture<T> monitorTask(ManagedObjectReference task, TaskProgressListener listener);
   BlockingFuture<ManagedObjectReference> createVcTaskFuture();
}
