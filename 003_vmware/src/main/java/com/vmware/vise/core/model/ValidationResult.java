package com.vmware.vise.core.model;

/**
 * The result of validating a mutation spec: the entity it was validated against,
 * the validation's result value, or the error it found.
 */
public class ValidationResult {
   /** The entity the spec was validated against. */
   public Object entity;

   /** The validation's result value, if any. */
   public Object result;

   /** The error found, null when the spec is valid. */
   public Exception error;
}
