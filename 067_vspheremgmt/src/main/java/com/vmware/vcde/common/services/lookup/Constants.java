package com.vmware.vcde.common.services.lookup;

/**
 * Service types of the lookup service.
 */
public final class Constants {

   /** The manager server's service type. */
   public static final String VPXD_SERVICE_TYPE = "vpxd";

   private Constants() {
   }
}
