/*
 * Checked exception for a failed transformation, built from a message or a cause;
 * Transformer.Result carries it as its error.
 */
package com.vmware.vise.data.query.transform;

/**
 * A failure of a transformation.
 */
public class TransformationException extends Exception {
   private static final long serialVersionUID = 1L;

   public TransformationException(String message) {
      super(message);
   }

   public TransformationException(Throwable cause) {
      super(cause);
   }
}
