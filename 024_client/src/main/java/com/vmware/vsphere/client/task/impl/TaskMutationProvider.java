/*
 * Cancels a task when the mutation spec asks for it and reports the outcome as an OperationResult
 * carrying the given reference; the reference is first resolved to a Task managed object.
 */
package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.monitor.TaskStateSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;

public class TaskMutationProvider implements MutationProvider {
   
   private static final String RESOURCE_BUNDLE_NAME = "TaskService";

   public OperationResult apply(
         ManagedObjectReference entity_, TaskStateSpec mutation_) {
      OperationResult result = new OperationResult();
      result.entity = entity_;
      try {
         final Task task = (Task)ManagedObjectUtil.getManagedObject(entity_);
         // An unresolvable reference raises a localized error, which the catch below turns into
         // the result's fault instead of letting it propagate.
         if (task == null) {
            final String msg = getLocalizedString("error.invalidTask");
            throw new IllegalArgumentException(msg);
         }
         // With cancel unset, nothing is invoked and the result carries no error.
         if (mutation_.cancel) {
            task.cancel();
         }
      } catch(Exception ex_) {
         result.error = MixedUtil.getMethodFault(ex_);
      }
      return result;
   }
   
   private String getLocalizedString(String key_) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key_, this.getClass().getClassLoader());
   }
   
}
