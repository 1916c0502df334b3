package com.vmware.vise.data.uri;

import java.net.URI;
import java.util.Arrays;

/**
 * URIs of the default scheme: {@code urn:vri:<type>:<id segment>...}, each part URL encoded.
 */
public class DefaultUriSchemeUtil {
   static final String PREFIX = "urn:vri";

   protected DefaultUriSchemeUtil() {
   }

   public static URI createUri(String type, String id) {
      return UriSegments.create(PREFIX, type, id);
   }

   public static URI createUri(String type, String[] idSegments) {
      String[] segments = new String[idSegments.length + 1];
      segments[0] = type;
      System.arraycopy(idSegments, 0, segments, 1, idSegments.length);
      return UriSegments.create(PREFIX, segments);
   }

   public static String getType(URI uri) {
      return UriSegments.split(uri, PREFIX)[0];
   }

   public static String[] getIdSegments(URI uri) {
      String[] segments = UriSegments.split(uri, PREFIX);
      return Arrays.copyOfRange(segments, 1, segments.length);
   }

   /**
    * @return the id segments joined by ':'
    */
   public static String getId(URI uri) {
      return String.join(":", getIdSegments(uri));
   }

   /**
    * @return whether the URI is of the default scheme
    */
   public static boolean isDefaultUri(URI uri) {
      return uri.toString().startsWith(PREFIX + ":");
   }
}
