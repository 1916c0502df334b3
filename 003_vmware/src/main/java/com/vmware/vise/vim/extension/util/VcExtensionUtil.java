package com.vmware.vise.vim.extension.util;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import org.apache.http.HttpHost;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * The HTTP proxy through which the client calls the servers of plug-ins, from
 * the settings {@value #PROXY_HOST}, {@value #PROXY_PORT}, {@value #PROXY_USER}
 * and {@value #PROXY_PASSWORD}.
 */
public final class VcExtensionUtil {
   public static final String PROXY_HOST = "http.proxy.host";
   public static final String PROXY_PORT = "http.proxy.port";
   public static final String PROXY_USER = "http.proxy.user";
   public static final String PROXY_PASSWORD = "http.proxy.password";

   private VcExtensionUtil() {
   }

   /**
    * @return the proxy; null when none is set
    */
   public static HttpHost getHttpProxyServer(ConfigurationService configService) {
      String host = configService.getProperty(PROXY_HOST);
      if (host == null || host.trim().isEmpty()) {
         return null;
      }
      String port = configService.getProperty(PROXY_PORT);
      return new HttpHost(host.trim(), port == null || port.trim().isEmpty() ? -1
            : Integer.parseInt(port.trim()));
   }

   /**
    * @return the credentials of the proxy; null when none are set
    */
   public static Credentials getHttpProxyCredentials(ConfigurationService configService) {
      String user = configService.getProperty(PROXY_USER);
      if (user == null || user.trim().isEmpty()) {
         return null;
      }
      return new UsernamePasswordCredentials(user.trim(), configService.getProperty(PROXY_PASSWORD));
   }
}
