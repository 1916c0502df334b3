package com.vmware.vise.data.mutation;

/**
 * Names the kinds of mutation operations.
 */
public class MutationOperationSpec {
   /** The kind of a mutation operation. */
   public enum Operation {
      add, remove
   }
}
