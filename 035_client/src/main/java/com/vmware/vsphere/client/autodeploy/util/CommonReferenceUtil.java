package com.vmware.vsphere.client.autodeploy.util;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Utility class for working with {@link URI} references.
 */
public class CommonReferenceUtil {

   /**
    * Checks if the passed in {@link URI} reference is of specific type.
    *
    * @param ref a reference of type {@link URI}.
    * @param type a string representing a specific type.
    * @param objectReferenceService the service used.
    * @return if the reference if of specific type.
    */
   public static boolean isReferenceOfType(Object ref, String type,
         ObjectReferenceService objectReferenceService) {
      assert type != null;

      // Only URI references are passed to the service; anything else is never of the type.
      if (ref != null && ref instanceof URI) {
         String uriType = objectReferenceService.getResourceObjectType(ref);
         return type.equals(uriType);
      }

      return false;
   }

   /**
    * Retrieves a name from a {@link URI} reference and decodes it.
    *
    * @param uri a URI reference to a resource.
    * @param idSegmentIndex index of the name in id segments.
    * @return the decoded segment, or null if there is no segment at the index.
    */
   public static String getIdSegmentDecoded(URI uri, int idSegmentIndex) {
      assert uri != null;

      String[] segments = DefaultUriSchemeUtil.getIdSegments(uri);
      // An index past the last segment returns null, e.g. index 2 on a two-segment depot
      // reference.
      if (segments.length <= idSegmentIndex) {
         return null;
      }

      String encodedSegment = segments[idSegmentIndex];
      return decodeString(encodedSegment);
   }

   /**
    * Decodes a string.
    *
    * @param value a string to decode.
    * @return if the string is a "null" string or null it will return null.
    *         Otherwise a decoded string will be returned or null in case of
    *         encoding error.
    */
   public static String decodeString(String value) {
      // The literal "null" is the marker encodeString writes for a null value, so a null survives
      // the round trip.
      if (value != null && !value.equals("null")) {
         try {
            // URLDecoder turns '+' back into a space and %XX escapes into UTF-8 characters.
            String decodedValue = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            return decodedValue;
         } catch (UnsupportedEncodingException e) {
            // Should never happen. Ignore
         }
      }

      return null;
   }

   /**
    * Encodes a string.
    *
    * @param value a string to encode.
    * @return if the string is null it will return a "null" string. Otherwise
    *         a encoded string will be returned or null in case of encoding
    *         error.
    */
   public static String encodeString(String value) {
      if (value == null) {
         return "null"; // Turned back into null by decodeString.
      }

      try {
         String encodedValue = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
         return encodedValue;
      } catch (UnsupportedEncodingException e) {
         // Should never happen. Ignore
      }

      return null;
   }
}
