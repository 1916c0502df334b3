/*
 * Shared constants for host code: byte-size multipliers (MB = 1024 × 1024 = 1,048,576), counter
 * instance names, gateway-type and service-product identifier strings, and a session key string.
 */
package com.vmware.vsphere.client.host.util;

public class Constants {
   public static final int KB = 1024;
   public static final int MB = 1024 * KB;
   public static final String RESOURCE_MEM_CONSUMED = "resourceMemConsumed";

   public static final String HOST_SYSTEM_COUNTER_INSTANCE = "host/system";
   public static final String HOST_VIM_COUNTER_INSTANCE = "host/vim";

   public static final String MHM_GATEWAY_TYPE_ID = "com.vmware.gateway";
   public static final String MHM_SERVICE_PRODUCT_ID = "com.vmware.mhm";

   public static final String RES_MEM_CONSUMED_ID_SESSION_KEY = "com.vmware.vsphere.client.host.util.sessionKey.resourceMemConsumed";
}
