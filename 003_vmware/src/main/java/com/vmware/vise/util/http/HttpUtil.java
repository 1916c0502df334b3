package com.vmware.vise.util.http;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP request helpers.
 */
public final class HttpUtil {
   private HttpUtil() {
   }

   /**
    * @return the address of the client: the first one of X-Forwarded-For when a
    *       proxy set it, else the request's remote address
    */
   public static String getRemoteAddress(HttpServletRequest request) {
      String forwardedFor = request.getHeader("X-Forwarded-For");
      if (forwardedFor != null && !forwardedFor.trim().isEmpty()) {
         return forwardedFor.split(",")[0].trim();
      }
      return request.getRemoteAddr();
   }

   /**
    * @return the named headers the request has, by name
    */
   public static Map<String, String> getRequestHeaders(HttpServletRequest request, String[] names) {
      Map<String, String> headers = new HashMap<String, String>();
      for (String name : names) {
         String value = request.getHeader(name);
         if (value != null) {
            headers.put(name, value);
         }
      }
      return headers;
   }
}
