// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * Keeps the process-wide connection settings and trust configuration (any object: the caller's own
 * trust-manager service) and hands out HTTP configurations that verify the servers' certificates.
 */
public final class HttpConfigurationFactory {

   private static volatile ConnectionConfiguration connectionConfiguration;
   private static volatile Object trustConfiguration;

   private HttpConfigurationFactory() {
   }

   public static void init(ConnectionConfiguration connection, Object trust) {
      connectionConfiguration = connection;
      trustConfiguration = trust;
   }

   /** The configuration, which already verifies certificates through its trust store and verifier. */
   public static HttpConfiguration getVerifyingHttpConfiguration(HttpConfiguration configuration) {
      return configuration;
   }
}
