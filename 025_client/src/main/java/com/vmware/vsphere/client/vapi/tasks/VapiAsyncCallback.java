/*
 * An async vAPI callback that builds a call's invocation config from an activation id and an
 * optional node UUID. After the call, it can look up the server task that the call created through
 * a task monitor, passing itself so the monitor can stop early if the call fails.
 */
package com.vmware.vsphere.client.vapi.tasks;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import java.util.concurrent.ExecutionException;

public class VapiAsyncCallback<T> extends AsyncCallbackFuture<T> {

   protected String _activationId;
   protected String _nodeUuid;

   protected VapiTaskMonitor _taskMonitor;

   public VapiAsyncCallback() {
      this(null, null, null);
   }

   public VapiAsyncCallback(VapiTaskMonitor taskMonitor) {
      this(null, taskMonitor, null);
   }

   public VapiAsyncCallback(String activationId, VapiTaskMonitor taskMonitor) {
      this(activationId, taskMonitor, null);
   }

   public VapiAsyncCallback(VapiTaskMonitor taskMonitor, String nodeUuid) {
      this(null, taskMonitor, nodeUuid);
   }

   public VapiAsyncCallback(String activationId, VapiTaskMonitor taskMonitor, String nodeUuid) {
      init(activationId, taskMonitor, nodeUuid);
   }

   private void init(String activationId, VapiTaskMonitor taskMonitor, String nodeUuid) {
      // When no id is given, a new client token is generated, so every instance has a non-null
      // activation id shared by the call and the task lookup.
      this._activationId = (activationId != null) ? activationId : VapiUtil.newClientToken();
      this._taskMonitor = taskMonitor;
      this._nodeUuid = nodeUuid;
   }

   public String getActivationId() {
      return _activationId;
   }

   public String getNodeUuid() {
      return _nodeUuid;
   }

   public InvocationConfig getInvocationConfig() {
      return VapiUtil.newInvocationConfig(_nodeUuid, getActivationId());
   }

   /**
    * Waits for the task with this callback's activation id to be created
    * and returns a managed object reference to it, or null if there is no
    * task monitor or no task was found.
    */
   public ManagedObjectReference waitForActivationTask() throws InterruptedException, ExecutionException {
      if (_taskMonitor == null) {
         return null;
      }

      // Passing this callback lets the monitor check isDone() and raise the call's failure while
      // it polls.
      return _taskMonitor.waitForActivationTask(_activationId, _nodeUuid, this);
   }

}
