package com.vmware.vise.data.query.util;

/**
 * Newer name of {@link com.vmware.vise.data.query.QueryUtil}, with the same static helpers.
 */
public final class QueryUtil extends com.vmware.vise.data.query.QueryUtil {

   private QueryUtil() {
   }

   /**
    * Property values by object and property name.
    */
   public static class PropertyValueMap
         extends com.vmware.vise.data.query.QueryUtil.PropertyValueMap {
   }
}
