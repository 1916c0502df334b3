package com.vmware.vsphere.client.vapi.tasks;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ExecutionException;

/**
 * Finds the manager-server task that a vAPI call started, by the call's activation id.
 */
public interface VapiTaskMonitor {

   /**
    * Looks on every server of the user's linked groups.
    *
    * @return the task's reference, or null when no task with that activation id was found
    */
   <T> ManagedObjectReference waitForActivationTask(String activationId,
         AsyncCallbackFuture<T> asyncCallback) throws InterruptedException, ExecutionException;

   /**
    * Looks on the server of that guid only (every server when it is null).
    *
    * @return the task's reference, or null when no task with that activation id was found
    */
   <T> ManagedObjectReference waitForActivationTask(String activationId, String serverGuid,
         AsyncCallbackFuture<T> asyncCallback) throws InterruptedException, ExecutionException;
}
