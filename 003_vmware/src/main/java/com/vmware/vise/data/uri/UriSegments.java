/*
 * Builds and splits URNs for the scheme utilities of this package. A URN is built by appending
 * each URL-encoded segment after the prefix with ':' and read back by splitting on ':' and
 * decoding each part. Encoding each segment keeps a ':' inside a value from being read as a
 * separator.
 */
package com.vmware.vise.data.uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and splits URNs of colon separated, URL encoded segments.
 */
final class UriSegments {
   private static final String ENCODING = "UTF-8";

   private UriSegments() {
   }

   static URI create(String prefix, String... segments) {
      StringBuilder uri = new StringBuilder(prefix);
      for (String segment : segments) {
         uri.append(':').append(encode(segment));
      }
      return URI.create(uri.toString());
   }

   /**
    * @return the decoded segments after the prefix
    * @throws IllegalArgumentException if the URI does not start with the prefix
    */
   static String[] split(URI uri, String prefix) {
      String value = uri.toString();
      // The check requires the ':' after the prefix, so a longer prefix that merely starts with
      // the same text is rejected.
      if (!value.startsWith(prefix + ":")) {
         throw new IllegalArgumentException("Not a " + prefix + " URI: " + uri);
      }
      List<String> segments = new ArrayList<String>();
      // The -1 limit keeps trailing empty segments: "urn:vapi:vm:" yields "vm:", which splits into
      // ["vm", ""], so segment positions stay stable.
      for (String segment : value.substring(prefix.length() + 1).split(":", -1)) {
         segments.add(decode(segment));
      }
      return segments.toArray(new String[segments.size()]);
   }

   private static String encode(String segment) {
      try {
         // String.valueOf turns a null segment into the text "null" instead of throwing.
         return URLEncoder.encode(String.valueOf(segment), ENCODING);
      } catch (UnsupportedEncodingException e) {
         // Every Java platform must support UTF-8, so this exception is only wrapped to satisfy
         // the checked signature.
         throw new IllegalStateException(e);
      }
   }

   private static String decode(String segment) {
      try {
         return URLDecoder.decode(segment, ENCODING);
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
