package com.vmware.vise.core.model.mutation;

/**
 * The newer name of {@link com.vmware.vise.core.model.OperationResult}, with the
 * operation's parameter and the uid of its task.
 */
public class OperationResult extends com.vmware.vise.core.model.OperationResult {
   /** An extra value the operation hands back to the caller. */
   public Object parameter;

   /** The uid of the task the operation started, if any. */
   public String taskUid;
}
