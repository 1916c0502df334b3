package com.vmware.vsphere.vcde.activation;

/**
 * The activation (activity and operation id) the current thread works for, so that its log lines
 * and outgoing calls carry the caller's operation id.
 */
public final class Activation {

   private static final ThreadLocal<String[]> current = new ThreadLocal<String[]>();

   private Activation() {
   }

   /**
    * Sets the current thread's activity id (may be null) and operation id.
    */
   public static void set(String activityId, String operationId) {
      current.set(new String[] { activityId, operationId });
   }

   /**
    * @return the current thread's operation id, or null
    */
   public static String getOperationId() {
      String[] ids = current.get();
      return ids == null ? null : ids[1];
   }
}
