package com.vmware.vise.data.query.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes object uids for use in a URL, and decodes them back. A ':' stays, as a URL's path holds
 * it, so that a uid of letters, digits, '-', '.', '_' and ':' (urn:vmomi:Type:value:guid) is its
 * own encoded form.
 */
final class ObjectIdUtil {
   private static final String ENCODING = "UTF-8";

   private ObjectIdUtil() {
   }

   static String encodeObjectId(String uid) {
      if (uid == null) {
         return null;
      }
      try {
         return URLEncoder.encode(uid, ENCODING).replace("%3A", ":");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   static String decodeObjectId(String uid) {
      if (uid == null) {
         return null;
      }
      try {
         return URLDecoder.decode(uid, ENCODING);
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
