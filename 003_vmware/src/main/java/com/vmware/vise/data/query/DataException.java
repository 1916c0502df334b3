/*
 * Carries a failed property read: the cause, plus the objects and property names involved, and is
 * built only through the static factories.
 */
package com.vmware.vise.data.query;

/**
 * A failure to read properties of objects: the root cause and the objects and properties it
 * concerns.
 */
public class DataException extends Exception {
   private static final long serialVersionUID = 1L;

   public Throwable rootCause;
   public Object[] objects;
   public String[] properties;

   private DataException(Throwable rootCause) {
      // A null cause gives a null message as well as a null cause.
      super(rootCause == null ? null : rootCause.getMessage(), rootCause);
      this.rootCause = rootCause;
   }

   public static DataException newInstance(Throwable rootCause, Object object, String property) {
      // One object becomes a one-element array; a null property leaves the properties null rather
      // than an array holding a null element.
      return newInstance(rootCause, new Object[] { object },
            property == null ? null : new String[] { property });
   }

   public static DataException newInstance(Throwable rootCause, Object[] objects,
         String[] properties) {
      DataException de = new DataException(rootCause);
      de.objects = objects;
      de.properties = properties;
      return de;
   }
}
