package com.vmware.vsphere.client.sso.admin;

import com.vmware.vise.data.uri.ResourceTypeResolver;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;

import java.net.URI;

public final class SsoUriSchemeResolver implements ResourceTypeResolver {

   // URI is of the form urn:vri:<type>[:<server guid>]
   private static final String PREFIX = "urn:vri";
   private static final String TYPE_PREFIX = "sso:";
   private static final char SEPARATOR = ':';
   /**
    * Evaluates to "urn:vri:sso", since the trailing separator of TYPE_PREFIX is dropped.
    */
   private static final String SCHEME = PREFIX + SEPARATOR + TYPE_PREFIX.substring(0,
         TYPE_PREFIX.length() - 1);

   /**
    * Package-private, so outside callers get instances through getResolver.
    */
   SsoUriSchemeResolver() {
   }

   /**
    * Returns a new {@link SsoUriSchemeResolver} after registering it by
    * the {@link ResourceTypeResolverRegistry}.
    *
    * @param resourceTypeRegistry
    *           the {@link ResourceTypeResolverRegistry} implementation.
    * @return instance of {@link SsoUriSchemeResolver}
    */
   public static SsoUriSchemeResolver getResolver(ResourceTypeResolverRegistry resourceTypeRegistry) {
      SsoUriSchemeResolver resolver = new SsoUriSchemeResolver();

      if (null != resourceTypeRegistry) {
         // Unregistering first lets a repeat call replace an earlier resolver for the scheme. With
         // a null registry the resolver is returned unregistered.
         resourceTypeRegistry.unregisterSchemeResolver(SCHEME);
         resourceTypeRegistry.registerSchemeResolver(SCHEME, resolver);
      }

      return resolver;
   }

   @Override
   public String getServerGuid(URI uri) {
      String uriStr = uri.toString();

      // Omit fragment if present
      if (-1 != uriStr.indexOf('#')) {
         Pair<String, String> uriParts = StringUtil.removeLastWord(uriStr, '#');
         uriStr = uriParts.first;
      }

      int typeSepIndx = getTypeSeparatorIndex(uriStr);
      int guidSepIndx = uriStr.lastIndexOf(SEPARATOR);
      // A single separator after the prefix, as in "urn:vri:abcde", means no guid.
      if (guidSepIndx == typeSepIndx) {
         // no server guid
         return null;
      }

      String type = uriStr.substring(typeSepIndx + 1, guidSepIndx);

      String guid = null;
      // A type no longer than "sso:" means the last colon lies inside the type: "urn:vri:sso:User"
      // gives null, "urn:vri:sso:User:g1" gives "g1".
      if (type.length() > TYPE_PREFIX.length()) {
         guid = uriStr.substring(guidSepIndx + 1);
      }
      return guid;
   }

   @Override
   public String getResourceType(URI uri) {
      String uriStr = uri.toString();
      int typeSepIndx = getTypeSeparatorIndex(uriStr);
      int idSepIndx = uriStr.lastIndexOf(SEPARATOR);
      if (typeSepIndx == idSepIndx) {
         return uriStr.substring(typeSepIndx + 1);
      }

      // this URI also contains server guid
      String type = uriStr.substring(typeSepIndx + 1, idSepIndx);
      // For "urn:vri:sso:User" the substring is "sso" (3 characters), so the whole tail "sso:User"
      // is the type.
      if (type.length() <= TYPE_PREFIX.length()) {
         // no server guid is present
         type = uriStr.substring(typeSepIndx + 1);
      }

      return type;
   }

   /**
    * Returns the index of the type separator of a URI.
    *
    * @param uri
    *           String representation of an URI.
    * @return The index of the type separator.
    * @throws IllegalArgumentException
    *            if uri is not in the expected format.
    */
   private static int getTypeSeparatorIndex(String uri) {
      // The search starts at PREFIX.length(), so for "urn:vri:..." this is index 7. A tail of four
      // characters or fewer, such as "sso:", is rejected.
      int typeSepIndex = uri.indexOf(SEPARATOR, PREFIX.length());
      if (typeSepIndex < 0 || typeSepIndex >= uri.length() - 1
            || uri.substring(typeSepIndex + 1).length() <= TYPE_PREFIX.length()) {
         throw new IllegalArgumentException("Invalid SSO URI: " + uri);
      }

      return typeSepIndex;
   }
}
