package com.vmware.vsphere.client.h5.autodeploy.util;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class CommonReferenceUtil {

   // Returns true if the given reference is a URI of the given type.
   public static boolean isReferenceOfType(Object ref, String type,
         ObjectReferenceService objectReferenceService) {
      assert(type != null);
      // Non-URI references, including null, are never of any type.
      if (ref != null && ref instanceof URI) {
         String uriType = objectReferenceService.getResourceObjectType(ref);
         return type.equals(uriType);
      }
      return false;
   }

   /**
    * Returns the URI ID segment specified on the given position. The ID segments are
    * retrieved from the given URI using {@link DefaultUriSchemeUtil#getIdSegments(URI)} 
    * method. Then the value on the given index and is decoded using the URL decoding.
    * 
    * @param uri The URI to retrieve the segment from 
    * @param idSegmentIndex The index of the segment to retrieve
    * @return The decoded value of the ID segment or null if there is no ID segment on the
    *  given index.
    */
   public static String getIdSegmentDecoded(URI uri, int idSegmentIndex) {
      assert(uri != null);
      String[] segments = DefaultUriSchemeUtil.getIdSegments(uri);
      // An index past the last segment returns null instead of throwing.
      if (segments.length <= idSegmentIndex) {
         return null;
      }
      return decodeString(segments[idSegmentIndex]);
   }

   /**
    * Returns the URI ID segment specified on the given position. The ID segments are
    * retrieved from the given URI using {@link DefaultUriSchemeUtil#getIdSegments(URI)} 
    * method. Then the value on the given index and is decoded using the Base64
    * decoding.
    * 
    * @param uri The URI to retrieve the segment from 
    * @param idSegmentIndex The index of the segment to retrieve
    * @return The decoded value of the ID segment or null if there is no ID segment on the
    *  given index.
    */
   public static String getIdSegmentDecodedAsUrl(URI uri, int idSegmentIndex) {
      assert(uri != null);
      String[] segments = DefaultUriSchemeUtil.getIdSegments(uri);
      if (segments.length <= idSegmentIndex) {
         return null;
      }
      return decodeUrlString(segments[idSegmentIndex]);
   }

   public static String decodeString(String str) {
      // The literal "null" is what encodeString writes for a null input, so it decodes back to
      // null.
      if (str == null || str.equals("null")) {
         return null;
      }
      try {
         // UTF-8 is always supported, so the catch below is not expected to run.
         return URLDecoder.decode(str, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException ex) {
         return null;
      }
   }

   public static String decodeUrlString(String str) {
      if (str == null || str.equals("null")) {
         return null;
      }
      // The commons-codec decoder accepts both the URL-safe and the standard Base64 alphabets.
      return new String(Base64.decodeBase64(str), StandardCharsets.UTF_8);
   }

   public static String encodeUrlString(String str) {
      if (str == null) {
         // This keeps the round trip with decodeUrlString, which maps "null" back to null.
         return "null";
      }
      // URL-safe and unpadded, so the result holds no '/', '+' or '='. Example: "a/b" encodes to
      // "YS9i".
      return Base64.encodeBase64URLSafeString(str.getBytes(StandardCharsets.UTF_8));
   }

   public static String encodeString(String str) {
      if (str == null) {
         return "null";
      }
      try {
         return URLEncoder.encode(str, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException ex) {
         return null;
      }
   }
}
