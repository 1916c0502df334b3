package com.vmware.vise.reporting;

/**
 * A report that could not be made.
 */
public class ReportingException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ReportingException(String message, Throwable cause) {
      super(message, cause);
   }
}
