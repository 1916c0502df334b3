package com.vmware.vsphere.client.h5.host.connect;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.h5.host.connect.spec.ReconnectConnectionStateSpec;
import com.vmware.vsphere.client.host.connection.api.HostConnectionStateSpec;

/**
 * A MutationProvider that connects and disconnects a host.
 * <p>
 * Input should be the ManagedObjectReference of the selected host and the
 * changed properties.
 * <p>
 * Output: the result will contain the host name and an error (if any).
 */
public class HostSystemConnectMutationProvider implements MutationProvider {

   private final MutationService _mutationService;
   private final TaskMonitor _taskMonitor;

   public HostSystemConnectMutationProvider(MutationService mutationService,
                                                  TaskMonitor taskMonitor) {
      _mutationService = mutationService;
      _taskMonitor = taskMonitor;
   }

   /**
    * Modifies the host connect properties with the corresponding managed object.
    *
    * @param obj
    *           the ManagedObjectReference of the selected host.
    * @param spec
    *           the spec with the changed properties
    * @return OperationResult type object.
    */
   public OperationResult apply(final ManagedObjectReference obj, final ReconnectConnectionStateSpec spec) throws Exception {
      // Only connectionOpType is carried over to the spec for the delegated mutation.
      HostConnectionStateSpec connectionStateSpec = new HostConnectionStateSpec();
      connectionStateSpec.connectionOpType = spec.connectionOpType;

      OperationResult operationResult = _mutationService.apply(obj, connectionStateSpec);
      // The cast assumes the delegated result's task field holds a ManagedObjectReference.
      TaskInfo taskInfo = _taskMonitor.monitorTask((ManagedObjectReference)operationResult.task);

      // set the operation result error and the name of the result object
      if (TaskInfo.State.error.equals(taskInfo.getState())) {
         // The task's fault is copied only in the error state; otherwise the error stays as the
         // delegate left it.
         operationResult.error =  taskInfo.getError();
      }

      // The entity name is set as the result whether or not the task failed.
      operationResult.result = taskInfo.getEntityName();

      return operationResult;
   }
}
