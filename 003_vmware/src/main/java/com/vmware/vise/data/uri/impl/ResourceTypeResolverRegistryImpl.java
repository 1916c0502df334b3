package com.vmware.vise.data.uri.impl;

import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.data.uri.ResourceTypeResolver;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.data.uri.VapiUriSchemeUtil;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the resolvers of URI schemes and, as the reference adapter of {@link URI} references,
 * resolves a URI through the resolver of its longest registered scheme; URIs of the default
 * ({@code urn:vri}) and vAPI ({@code urn:vapi}) schemes without one are read directly. The uid
 * of a URI is its text.
 */
public class ResourceTypeResolverRegistryImpl
      implements ResourceTypeResolverRegistry, ResourceObjectReferenceAdapter {
   private final Map<String, ResourceTypeResolver> _resolvers =
         new ConcurrentHashMap<String, ResourceTypeResolver>();

   @Override
   public void registerSchemeResolver(String scheme, ResourceTypeResolver resolver) {
      _resolvers.put(scheme, resolver);
   }

   @Override
   public void unregisterSchemeResolver(String scheme) {
      _resolvers.remove(scheme);
   }

   @Override
   public String getUid(Object reference) {
      return (reference instanceof URI) ? reference.toString() : null;
   }

   @Override
   public String getResourceType(Object reference) {
      if (!(reference instanceof URI)) {
         return null;
      }
      URI uri = (URI) reference;
      ResourceTypeResolver resolver = findResolver(uri);
      if (resolver != null) {
         return resolver.getResourceType(uri);
      }
      if (DefaultUriSchemeUtil.isDefaultUri(uri)) {
         return DefaultUriSchemeUtil.getType(uri);
      }
      if (VapiUriSchemeUtil.isVapiUri(uri)) {
         return VapiUriSchemeUtil.getType(uri);
      }
      return null;
   }

   @Override
   public String getServerGuid(Object reference) {
      if (!(reference instanceof URI)) {
         return null;
      }
      URI uri = (URI) reference;
      ResourceTypeResolver resolver = findResolver(uri);
      if (resolver != null) {
         return resolver.getServerGuid(uri);
      }
      return VapiUriSchemeUtil.isVapiUri(uri) ? VapiUriSchemeUtil.getNodeUuid(uri) : null;
   }

   /**
    * @return the URI of the uid if a scheme of this registry knows it, else null
    */
   @Override
   public Object getReference(String uid) {
      if (uid == null) {
         return null;
      }
      try {
         URI uri = new URI(uid);
         return (getResourceType(uri) != null) ? uri : null;
      } catch (Exception e) {
         return null;
      }
   }

   private ResourceTypeResolver findResolver(URI uri) {
      String value = uri.toString();
      String bestScheme = null;
      for (String scheme : _resolvers.keySet()) {
         boolean matches = value.equals(scheme) || value.startsWith(scheme + ":");
         if (matches && (bestScheme == null || scheme.length() > bestScheme.length())) {
            bestScheme = scheme;
         }
      }
      return (bestScheme == null) ? null : _resolvers.get(bestScheme);
   }
}
