package com.vmware.vsphere.client.cm.util;

import com.vmware.vim.sso.client.util.codec.Base64;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.net.URI;

/**
 * Provides helper methods for interpretation of object references to CM objects
 */
public final class CmReferenceUtil {
   /** The type of Server */
   public static final String SERVER_TYPE = "cm:Server";
   /** The type of Service */
   public static final String SERVICE_TYPE = "cm:Service";

   /** Get the ID of a Service from its reference */
   private static final int ID_SEGMENT = 0;
   /** Get the server ID of the entity from its reference */
   private static final int SERVER_ID_SEGMENT = 1;
   /** Constant that represents the segment meant to store the ID of the server (uri segment) */
   private static final String SERVER_PLACEHOLDER_ID = "__node";

   /**
    * Segment 0 is the service id for service references. For server references it is the "__node"
    * placeholder.
    */
   public static String getId(URI ref) {
      assert(ref != null);
      String[] segments = DefaultUriSchemeUtil.getIdSegments(ref);
      return segments[ID_SEGMENT];
   }

   /**
    * Returns "" when the second segment is absent, and null when the segment is the literal
    * "null".
    */
   public static String getServerId(URI ref) {
      assert(ref != null);
      String[] segments = DefaultUriSchemeUtil.getIdSegments(ref);
      if (segments.length <= SERVER_ID_SEGMENT) {
         return "";
      }
      return decodeString(segments[SERVER_ID_SEGMENT]);
   }

   /**
    * Segment 1 holds the hostname in the same encoding as service references, so getServerId works
    * for both kinds of reference.
    */
   public static URI getServerReference(String hostname) {
      assert(hostname != null);
      String[] segments = new String[2];
      segments[0] = SERVER_PLACEHOLDER_ID;
      segments[1] = encodeString(hostname);
      return DefaultUriSchemeUtil.createUri(SERVER_TYPE, segments);
   }

   public static URI getServerReference(InternalServerInfo server) {
      assert(server != null);
      return getServerReference(server.getHostname());
   }

   /**
    * Produces [serviceName, encoded serverName]. getId and getServerId read these two positions
    * back.
    */
   public static URI getServiceReference(String serviceName, String serverName) {
      assert(serviceName != null);
      assert(serverName != null);
      String[] segments = new String[2];
      segments[0] = serviceName;
      segments[1] = encodeString(serverName);
      return DefaultUriSchemeUtil.createUri(SERVICE_TYPE, segments);
   }

   public static URI getServiceReference(InternalServiceInfo serviceInfo) {
      assert(serviceInfo != null);
      return getServiceReference(serviceInfo.getServiceId(),serviceInfo.getServerHostname());
   }

   /**
    * Checks whether the given object is a reference URI to the type of interest.
    * @param reference Reference to an object
    * @param type The type of the object we want to verify
    * @param objectReferenceService Service providing features to retrieve the type of a
    * reference.
    * @return Whether the given reference is of the type of interest.
    */
   public static boolean isReferenceOfType(Object reference,
         String type,ObjectReferenceService objectReferenceService) {

      assert(type != null);

      // A null or non-URI reference returns false without calling the service.
      if (reference == null || !(reference instanceof URI)) {
         return false;
      }
      String uriType = objectReferenceService.getResourceObjectType(reference);
      return type.equals(uriType);
   }

   private static String decodeString(String encoded) {
      // The literal "null" maps back to null, reversing encodeString.
      if (encoded == null || encoded.equals("null")) {
         return null;
      }
      byte[] result = Base64.decodeBase64(encoded);
      return new String(result);
   }

   private static String encodeString(String value) {
      if (value == null) {
         return "null";
      }
      // URL-safe Base64 keeps characters such as '/' or ':' in a hostname from ending up raw in
      // the URI segment.
      String result = Base64.encodeBase64URLSafeString(value.getBytes());
      return result;
   }
}
