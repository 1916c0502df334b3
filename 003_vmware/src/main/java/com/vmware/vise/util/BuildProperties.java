package com.vmware.vise.util;

/**
 * Fixed properties of the web client build.
 */
public final class BuildProperties {
   private BuildProperties() {
   }

   /** The cookie that carries the token against cross-site request forgery. */
   public static String getXsrfCookieName() {
      return "XSRF-TOKEN";
   }

   /** The header in which the client sends the token back. */
   public static String getXsrfHeaderName() {
      return "X-XSRF-TOKEN";
   }

   /** The context path the web client is served under. */
   public static String getWebContextPath() {
      return "/";
   }

   /** Whether this is the HTML5 client. */
   public static boolean isH5Client() {
      return true;
   }
}
