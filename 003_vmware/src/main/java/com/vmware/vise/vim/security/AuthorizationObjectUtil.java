package com.vmware.vise.vim.security;

import com.vmware.vapi.std.DynamicID;

import java.net.URI;

/**
 * The objects of the global permissions: the root node of the permissions that
 * hold everywhere (as a URI in the client, as a resource id of the
 * authorization service), and the root nodes of the SSO domains
 * ({@code <root>:<domainId>}).
 */
public final class AuthorizationObjectUtil {
   /** The global root in the client. */
   public static final URI ROOT_NODE_URI = URI.create("urn:authz:root");
   /** The global root in the authorization service. */
   public static final DynamicID AUTH_SERVICE_ROOT = new DynamicID("RootNode", "root");

   private AuthorizationObjectUtil() {
   }

   /**
    * @return whether the object is the global root or an SSO domain's root
    */
   public static boolean isAuthzUri(Object object) {
      return object instanceof URI && isAuthzUri((URI) object);
   }

   public static boolean isAuthzUri(URI uri) {
      String text = uri.toString();
      String root = ROOT_NODE_URI.toString();
      return text.equals(root) || text.startsWith(root + ":");
   }

   /**
    * @return the object as the authorization service knows it: the global root
    *       for an SSO domain's root, else the object itself
    */
   public static Object toLocalObject(Object object) {
      return isAuthzUri(object) ? ROOT_NODE_URI : object;
   }
}
