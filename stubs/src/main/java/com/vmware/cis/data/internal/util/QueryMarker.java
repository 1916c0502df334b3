// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.internal.util;

/**
 * Marks the thread that runs a query with the query's id, the id of the query that started it
 * and its query control, so that nested queries and providers can tell where they run.
 */
public final class QueryMarker {
   private static final ThreadLocal<String[]> MARK = ThreadLocal.withInitial(() -> new String[3]);

   private QueryMarker() {
   }

   public static String getQueryId() {
      return MARK.get()[0];
   }

   public static void setQueryId(String queryId) {
      MARK.get()[0] = queryId;
   }

   public static String getParentQueryId() {
      return MARK.get()[1];
   }

   public static String getQueryControl() {
      return MARK.get()[2];
   }

   /** Sets the whole mark of the thread; used by the library's query and provider scopes. */
   public static void set(String queryId, String parentQueryId, String queryControl) {
      String[] mark = MARK.get();
      mark[0] = queryId;
      mark[1] = parentQueryId;
      mark[2] = queryControl;
   }
}
