/*
 * Builds and reads vAPI resource URIs through UriSegments: the first segment after the prefix is
 * the type, the second the id and an optional third the node uuid. Every reader except isVapiUri
 * throws IllegalArgumentException for a URI of another prefix.
 */
package com.vmware.vise.data.uri;

import java.net.URI;

/**
 * URIs of vAPI resources: {@code urn:vapi:<type>:<id>[:<node uuid>]}, each part URL encoded.
 */
public class VapiUriSchemeUtil {
   static final String PREFIX = "urn:vapi";

   protected VapiUriSchemeUtil() {
   }

   public static URI createUri(String type, String id) {
      return UriSegments.create(PREFIX, type, id);
   }

   public static URI createUri(String type, String id, String nodeUuid) {
      return UriSegments.create(PREFIX, type, id, nodeUuid);
   }

   public static boolean isVapiUri(URI uri) {
      // Unlike the readers below, this accepts null and returns false instead of throwing.
      return uri != null && uri.toString().startsWith(PREFIX + ":");
   }

   public static String getType(URI uri) {
      return UriSegments.split(uri, PREFIX)[0];
   }

   public static String getId(URI uri) {
      String[] segments = UriSegments.split(uri, PREFIX);
      // A URI with only a type, such as "urn:vapi:vm", has one segment and yields a null id.
      return segments.length > 1 ? segments[1] : null;
   }

   /** @return the node the resource belongs to, or null */
   public static String getNodeUuid(URI uri) {
      String[] segments = UriSegments.split(uri, PREFIX);
      return segments.length > 2 ? segments[2] : null;
   }
}
