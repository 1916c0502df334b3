package com.vmware.vise.data.query;

/**
 * A failure of the data service itself (timeout, rejected task, invalid adapter result).
 */
public class DataServiceException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public DataServiceException(String message) {
      super(message);
   }

   public DataServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
