/*
 * Lists HTTP status codes and maps an integer code back to its constant. A static block builds a
 * read-only map from code to constant once, and fromInt looks codes up in it, failing hard when a
 * code has no constant.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum HttpStatusCode {
   ACCEPTED(202), BAD_GATEWAY(502), BAD_REQUEST(400), CONFLICT(409), CONTINUE(100), CREATED(201), EXPECTATION_FAILED(
            417), FAILED_DEPENDENCY(424), FORBIDDEN(403), GATEWAY_TIMEOUT(504), GONE(410), HTTP_VERSION_NOT_SUPPORTED(
            505), INSUFFICIENT_SPACE_ON_RESOURCE(419), INSUFFICIENT_STORAGE(507), INTERNAL_SERVER_ERROR(500), LENGTH_REQUIRED(
            411), LOCKED(423), METHOD_FAILURE(420), METHOD_NOT_ALLOWED(405), MOVED_PERMANENTLY(301), MOVED_TEMPORARILY(
            302), MULTI_STATUS(207), MULTIPLE_CHOICES(300), NO_CONTENT(204), NON_AUTHORITATIVE_INFORMATION(203), NOT_ACCEPTABLE(
            406), NOT_FOUND(404), NOT_IMPLEMENTED(501), NOT_MODIFIED(304), OK(200), PARTIAL_CONTENT(206), PAYMENT_REQUIRED(
            402), PRECONDITION_FAILED(412), PROCESSING(102), PROXY_AUTHENTICATION_REQUIRED(407), REQUEST_TIMEOUT(408), REQUEST_TOO_LONG(
            413), REQUEST_URI_TOO_LONG(414), REQUESTED_RANGE_NOT_SATISFIABLE(416), RESET_CONTENT(205), SEE_OTHER(303), SERVICE_UNAVAILABLE(
            503), SWITCHING_PROTOCOLS(101), TEMPORARY_REDIRECT(307), UNAUTHORIZED(401), UNPROCESSABLE_ENTITY(422), UNSUPPORTED_MEDIA_TYPE(
            415), USE_PROXY(305), EARLY_HINTS(103), ALREADY_REPORTED(208), IM_USED(226), PERMANENT_REDIRECT(308), MISDIRECTED_REQUEST(
            421), TOO_EARLY(425), UPGRADE_REQUIRED(426), PRECONDITION_REQUIRED(428), TOO_MANY_REQUESTS(429), REQUEST_HEADER_FIELDS_TOO_LARGE(
            431), UNAVAILABLE_FOR_LEGAL_REASONS(451), VARIANT_ALSO_NEGOTIATES(506), LOOP_DETECTED(508), NOT_EXTENDED(
            510), NETWORK_AUTHENTICATION_REQUIRED(511);

   private final int code;
   /**
    * Keyed by numeric code. If two constants shared a code, the one later in values() would
    * overwrite the earlier, but every listed code is distinct.
    */
   private static final Map<Integer, HttpStatusCode> valueToEnum;

   static {
      // Runs after all enum constants are constructed, so values() is complete here; the
      // constructor itself could not fill this map.
      Map<Integer, HttpStatusCode> tmpMap = new HashMap<Integer, HttpStatusCode>();
      for (HttpStatusCode t : values()) {
         tmpMap.put(t.getCode(), t);
      }
      valueToEnum = Collections.unmodifiableMap(tmpMap);
   }

   private HttpStatusCode(int code) {
      this.code = code;
   }

   public int getCode() {
      return code;
   }

   /**
    * For example, fromInt(404) returns NOT_FOUND, while 418 has no constant, so fromInt(418)
    * throws AssertionError, which IOException handlers will not catch.
    */
   public static HttpStatusCode fromInt(int i) {
      HttpStatusCode result = valueToEnum.get(i);
      if (result == null) {
         throw new AssertionError(String.format("Failed to find http status code for %d", i));
      }
      return result;
   }
}
