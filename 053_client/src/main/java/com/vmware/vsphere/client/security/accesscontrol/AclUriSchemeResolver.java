package com.vmware.vsphere.client.security.accesscontrol;

import com.vmware.vise.data.uri.ResourceTypeResolver;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;

import java.net.URI;

/**
 * HTML5 UI Client specific URI resolver. Should be used only as a singleton to
 * resolve ACL URIs from the ACL server.
 */
public final class AclUriSchemeResolver implements ResourceTypeResolver {
   private static final String VRI_URI_PREFIX = "urn:vri";
   private static final String NAMESPACE = "acl";
   private static final char SEPARATOR = ':';
   /**
    * Evaluates to "urn:vri:acl", the scheme bound in the registry.
    */
   private static final String SCHEME = VRI_URI_PREFIX + SEPARATOR + NAMESPACE;
   public static final String ROOT_PERMISSON_NODE_ID = "root";
   public static final String ROOT_PERMISSON_NODE_TYPE = "acl:RootPermissionNode";

   AclUriSchemeResolver() {
   }

   @SuppressWarnings("javadoc")
   public static AclUriSchemeResolver getResolver(
         ResourceTypeResolverRegistry resourceTypeRegistry) {
      AclUriSchemeResolver resolver = new AclUriSchemeResolver();
      if (resourceTypeRegistry != null) {
         // Unregistering first replaces any resolver already bound to the scheme with this new
         // instance.
         resourceTypeRegistry.unregisterSchemeResolver(SCHEME);
         resourceTypeRegistry.registerSchemeResolver(SCHEME, resolver);
      }
      return resolver;
   }

   /**
    * Extracts the VC GUID out of the ACL URI by removing the fragment, if
    * availbale then getting the part after the last colon but before the local
    * object spec (optional).
    */
   @Override
   public String getServerGuid(URI uri) {
      String uriString = uri.toString();

      // throw away fragment
      if (uriString.indexOf('#') != -1) {
         Pair<String, String> uriParts = StringUtil.removeLastWord(uriString,
               '#');
         uriString = uriParts.first;
      }

      // check resource type
      int typeSeparatorIndex = getTypeSeparatorIndex(uriString);
      int ssoDomainIdSeparatorIndex = uriString.lastIndexOf(SEPARATOR);
      // Example: in "urn:vri:acl:RootPermissionNode" the type separator is at 7 and the last colon
      // at 11, and 11 <= 7 + 22, so there is no server part. Adding ":dom" moves the last colon to
      // 30, which is past the limit.
      if (ssoDomainIdSeparatorIndex <= typeSeparatorIndex
            + ROOT_PERMISSON_NODE_TYPE.length()) {
         // Root ACL URIs have no server part
         return null;
      }
      else {
         String ssoDomainId = uriString
               .substring(ssoDomainIdSeparatorIndex + 1);
         if (ssoDomainId.equals(ROOT_PERMISSON_NODE_ID)) {
            // root ACL node
            return null;
         }
         else {
            return ssoDomainId;
         }
      }
   }

   @Override
   public String getResourceType(URI uri) {
      String uriString = uri.toString();
      int typeSeparatorIndex = getTypeSeparatorIndex(uriString);
      int ssoDomainIdSeparatorIndex = uriString.lastIndexOf(SEPARATOR);

      String type;
      // This uses the same threshold as getServerGuid, so both methods agree on whether a server
      // part is present.
      if (ssoDomainIdSeparatorIndex <= typeSeparatorIndex
            + ROOT_PERMISSON_NODE_TYPE.length()) {
         type = uriString.substring(typeSeparatorIndex + 1);
      }
      else {
         type = uriString.substring(typeSeparatorIndex + 1,
               ssoDomainIdSeparatorIndex);
      }

      return type;
   }

   private static int getTypeSeparatorIndex(String uriString) {
      // The search starts at index 7, just past "urn:vri", so the colon ending that prefix is
      // found first.
      int typeSeparatorIndex = uriString.indexOf(SEPARATOR, VRI_URI_PREFIX
            .length());
      // Throws when there is no colon or when it is the last character, so the type is never
      // empty.
      if (typeSeparatorIndex < 0 || typeSeparatorIndex >= uriString.length() - 1) {
         throw new IllegalArgumentException("Invalid ACL URI: " + uriString);
      }
      return typeSeparatorIndex;
   }

}
