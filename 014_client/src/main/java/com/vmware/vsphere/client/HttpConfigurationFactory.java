package com.vmware.vsphere.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Create and manage HttpConfiguration. This factory is capable of returning a instance of
 * HttpClientConfiguration for a host url. Each HttpClientConfiguration instance is cached
 * separately.
 */
public class HttpConfigurationFactory {

   /**
    * Entries are never removed or replaced, so each host keeps its first configuration for the
    * life of the process.
    */
   private static volatile ConcurrentHashMap<String, HttpClientConfiguration> httpConfigMap = new ConcurrentHashMap<>();
   /**
    * A null service URI is cached under this name, so it shares one entry with an explicit
    * localhost URI.
    */
   private static String LOCAL = "localhost";

   /**
    * This single lock serializes creation for all hosts; reads of already cached hosts do not take
    * it.
    */
   private static Object cachedHttpConfigLock = new Object();

   /**
    * Return a local HttpClientConfiguration instance. This is an existing instance in cache or a
    * new one created and cached.
    */
   public HttpClientConfiguration getCachedLocalHttpClientConfiguration(VSphereKeyStore vSphereKeyStore) {
      // Same as passing a null URI: the entry is keyed as "localhost".
      return getOrCreateHttpClientConfiguration(null, vSphereKeyStore);
   }

   /**
    * Return a HttpClientConfiguration instance from a URI. This is an existing instance in cache or
    * a new one created and cached.
    */
   public static HttpClientConfiguration getOrCreateHttpClientConfiguration(URI svcUri,
           VSphereKeyStore vSphereKeyStore) {

      String hostUrl = LOCAL;

      if (svcUri != null) {
         hostUrl = svcUri.getHost();
      }

      // Fails fast with IllegalStateException before touching the cache, so an uninitialized
      // keystore never produces a cached entry.
      KeyStore trustStore = vSphereKeyStore.getTrustStore();
      if (trustStore == null) {
         throw new IllegalStateException("Keystore has not initialized yet");
      }

      return getOrCreateHttpClientConfiguration(hostUrl, trustStore, null);
   }

   /**
    * Return a HttpClientConfiguration instance from a URI. This is an existing instance in cache or
    * a new one created and cached.
    */
   public static HttpClientConfiguration getOrCreateHttpClientConfiguration(URI svcUri,
           KeyStore trustStore) {

      String hostUrl = LOCAL;

      if (svcUri != null) {
         hostUrl = svcUri.getHost();
      }

      return getOrCreateHttpClientConfiguration(hostUrl, trustStore, null);
   }

   /**
    * The cache is keyed by host alone. A later call for a cached host gets the first
    * configuration, whatever trust store it passes. A host-less URI gives a null key, which
    * ConcurrentHashMap rejects with NullPointerException.
    */
   private static HttpClientConfiguration getOrCreateHttpClientConfiguration(String hostUrl,
           KeyStore trustStore, ThumbprintVerifier thumbprintVerifier) {
      if (httpConfigMap.get(hostUrl) == null) {
         synchronized (cachedHttpConfigLock) { // double-checked locking
            // Rechecked under the lock so two threads missing at once create only one
            // configuration per host.
            if (httpConfigMap.get(hostUrl) == null) {
               HttpClientConfiguration config = createHttpClientConfiguration(trustStore,
                       thumbprintVerifier);
               httpConfigMap.put(hostUrl, config);
            }
         }
      }
      return httpConfigMap.get(hostUrl);

   }

   /**
    * Null arguments are skipped, leaving the library defaults in place.
    */
   public static HttpConfiguration createHttpConfiguration(KeyStore trustStore,
           ThumbprintVerifier thumbprintVerifier) {
      HttpConfiguration httpConfiguration = HttpConfiguration.Factory.newInstance();

      if (trustStore != null) {
         httpConfiguration.setTrustStore(trustStore);
      }
      if (thumbprintVerifier != null) {
         httpConfiguration.setThumbprintVerifier(thumbprintVerifier);
      }
      return httpConfiguration;
   }

   private static HttpClientConfiguration createHttpClientConfiguration(KeyStore trustStore,
           ThumbprintVerifier thumbprintVerifier) {
      HttpConfiguration httpConfiguration = createHttpConfiguration(trustStore, thumbprintVerifier);
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(httpConfiguration);
      return clientConfig;

   }
}
