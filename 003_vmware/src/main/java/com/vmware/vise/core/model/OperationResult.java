package com.vmware.vise.core.model;

/**
 * The result of a mutation operation: the entity it applied to, the task it
 * started, its result value and effect, or the error that stopped it.
 */
public class OperationResult {
   /** The entity the operation applied to or created. */
   public Object entity;

   /** The error of a failed operation, null on success. */
   public Exception error;

   /** The value the operation produced, if any. */
   public Object result;

   /** The reference of the task the operation started, if any. */
   public Object task;

   /** How the operation affects other entities, if it does. */
   public OperationEffect effect;
}
