package com.vmware.vise.data.uri;

/**
 * Where the resolvers of URI schemes (prefixes such as {@code urn:vri:sso}) are registered.
 */
public interface ResourceTypeResolverRegistry {
   void registerSchemeResolver(String scheme, ResourceTypeResolver resolver);

   void unregisterSchemeResolver(String scheme);
}
