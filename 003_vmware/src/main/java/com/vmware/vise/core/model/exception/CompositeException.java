package com.vmware.vise.core.model.exception;

import java.util.Collection;

/**
 * The newer name of {@link com.vmware.vise.core.model.CompositeException}; its
 * message can be set explicitly.
 */
public class CompositeException extends com.vmware.vise.core.model.CompositeException {
   private static final long serialVersionUID = 1L;

   public CompositeException(Exception[] exceptions) {
      super(exceptions);
   }

   public CompositeException(Collection<? extends Exception> exceptions) {
      super(exceptions);
   }

   public void setMessage(String message) {
      _message = message;
   }
}
