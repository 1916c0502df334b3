package com.vmware.vise.core.model;

/**
 * A plain exception whose message can be replaced, e.g. by a localized one.
 */
public class MutableMessageException extends Exception {
   private static final long serialVersionUID = 1L;

   private String _message;

   public MutableMessageException(String message) {
      _message = message;
   }

   @Override
   public String getMessage() {
      return _message;
   }

   public void setMessage(String message) {
      _message = message;
   }
}
