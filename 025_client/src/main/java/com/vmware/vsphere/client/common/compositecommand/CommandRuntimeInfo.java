package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * What a command reports while and after it runs: its state and progress, the entity it created
 * or changed, its result and its error.
 */
public class CommandRuntimeInfo {
   public CommandState state = CommandState.NOT_STARTED;

   /** Percent done, as the command's task reports it. */
   public Integer progress;

   /** The entity that the command created (a task's result reference). */
   public ManagedObjectReference createdMor;

   /** The entity that the command changed (its spec's entity). */
   public ManagedObjectReference mutatedMor;

   /** The value the command's operation returned. */
   public Object result;

   /** Why the command failed. */
   public Exception error;
}
