package com.vmware.vise.core.model;

import java.util.Collection;

/**
 * An exception that groups several exceptions, e.g. the failures of the
 * providers of one query.
 */
public class CompositeException extends Exception {
   private static final long serialVersionUID = 1L;

   private Exception[] _exceptions;

   /** An explicit message; when null the nested messages are joined. */
   protected String _message;

   public CompositeException(Exception[] exceptions) {
      _exceptions = exceptions != null ? exceptions : new Exception[0];
   }

   public CompositeException(Collection<? extends Exception> exceptions) {
      this(exceptions != null ? exceptions.toArray(new Exception[exceptions.size()]) : null);
   }

   public Exception[] getExceptions() {
      return _exceptions;
   }

   public void setExceptions(Exception[] exceptions) {
      _exceptions = exceptions != null ? exceptions : new Exception[0];
   }

   @Override
   public String getMessage() {
      if (_message != null) {
         return _message;
      }
      StringBuilder sb = new StringBuilder();
      for (Exception e : _exceptions) {
         if (e == null) {
            continue;
         }
         if (sb.length() > 0) {
            sb.append("; ");
         }
         sb.append(e.getMessage() != null ? e.getMessage() : e.toString());
      }
      return sb.toString();
   }
}
