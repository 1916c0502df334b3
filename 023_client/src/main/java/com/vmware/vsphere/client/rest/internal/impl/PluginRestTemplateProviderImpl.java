/*
 * Builds a RestTemplate over Apache HttpClient for calls to a plugin's backend server. create
 * passes the thumbprint and pinned certificate to createHttpClient, which builds an SSL context
 * and a hostname verifier from them and adds a request config with timeouts and an optional proxy.
 * A non-null pinned certificate replaces the keystore as the trust anchor, and a non-empty
 * thumbprint adds a thumbprint check with an algorithm inferred from its form. Proxy host and
 * credentials are read once in the constructor and shared by every client built afterwards.
 */
package com.vmware.vsphere.client.rest.internal.impl;

import com.vmware.vise.extensionfw.impl.remote.PluginServerThumbprintAlgorithm;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.extension.util.VcExtensionUtil;
import com.vmware.vsphere.client.rest.internal.PluginRestTemplateProvider;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * This component provides an instance of RestTemplate which is targeted for communicating with a plugin's backend.
 */
public class PluginRestTemplateProviderImpl implements PluginRestTemplateProvider {
   /**
    * Each call builds a new HttpClient and request factory, so templates made with different
    * thumbprints or certificates never share trust settings.
    */
   @Override
   public RestTemplate create(final String thumbprint, final String pinnedCertificate) {
      HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(
            createHttpClient(thumbprint, pinnedCertificate));
      // The factory receives the same 10-second connect and 20-second read limits as the client's
      // default request config.
      requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
      requestFactory.setReadTimeout(SOCKET_TIMEOUT_MS);
      return new RestTemplate(requestFactory);
   }

   /**
    * The proxy settings are read only here into final fields, so a configuration change is seen
    * only by a new instance.
    */
   public PluginRestTemplateProviderImpl(
         final SSLConfigurationProvider sslConfigurationProvider,
         final ConfigurationService configService,
         final KeystoreService keystoreService) {
      Validate.notNull(sslConfigurationProvider);
      Validate.notNull(keystoreService);

      _sslConfigurationProvider = sslConfigurationProvider;
      _keystoreService = keystoreService;
      _proxyHost = VcExtensionUtil.getHttpProxyServer(configService);
      _proxyCredentials = VcExtensionUtil.getHttpProxyCredentials(configService);
   }

   /**
    * Without a proxy host, no proxy is set and the client connects straight to the plugin server.
    */
   private RequestConfig createRequestConfig() {
      RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
            .setConnectTimeout(CONNECT_TIMEOUT_MS)
            .setSocketTimeout(SOCKET_TIMEOUT_MS);

      if (_proxyHost != null) {
         requestConfigBuilder.setProxy(_proxyHost);
      }
      return requestConfigBuilder.build();
   }

   /**
    * The explicit socket factory is built from the same context and verifier that are also given
    * to the builder, so the TLS settings match whichever of them the builder uses.
    */
   private HttpClient createHttpClient(final String thumbprint, final String pinnedCertificate) {
      SSLContext sslContext = createSslContext(thumbprint, pinnedCertificate);
      HostnameVerifier hostnameVerifier = createHostnameVerifier(thumbprint, pinnedCertificate);
      SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
            sslContext,
            hostnameVerifier);

      HttpClientBuilder clientBuilder = HttpClientBuilder.create()
            .setDefaultRequestConfig(createRequestConfig())
            .setSSLHostnameVerifier(hostnameVerifier)
            .setSSLContext(sslContext)
            .setSSLSocketFactory(sslConnectionSocketFactory);

      // Only add Credentials of proxy if they are provided
      // In other case, only the host will be add to the HttpClient
      if (_proxyHost != null && _proxyCredentials != null) {
         // Credentials are scoped to the proxy's host and port, so they are offered only to the
         // proxy and not to the plugin server.
         CredentialsProvider credsProvider = new BasicCredentialsProvider();
         credsProvider
               .setCredentials(new AuthScope(_proxyHost.getHostName(), _proxyHost.getPort()),
                     _proxyCredentials);
         clientBuilder.setDefaultCredentialsProvider(credsProvider);
      }
      return clientBuilder.build();
   }

   /**
    * The default verifier, which requires the host name to match the certificate, is used only
    * when neither is given; an empty thumbprint counts as absent, so ("", null) falls through to
    * it.
    */
   private static HostnameVerifier createHostnameVerifier(final String thumbprint, final String certificate) {
      // A pinned certificate or thumbprint identifies the server on its own
      if (StringUtils.isNotEmpty(thumbprint) || certificate != null) {
         return NoopHostnameVerifier.INSTANCE;
      }
      return SSLConnectionSocketFactory.getDefaultHostnameVerifier();
   }

   /**
    * The three checked SSL exceptions are wrapped in IllegalStateException, so create never
    * declares checked exceptions.
    */
   private SSLContext createSslContext(final String thumbprint, final String certificate) {
      try {
         final SSLBuilder builder = new SSLBuilder()
               .sslConfigurationProvider(_sslConfigurationProvider);

         if (certificate != null) {
            builder.addTrustedCertificate(certificate);
         } else {
            builder.addTrustStore(_keystoreService.getKeyStore());
         }

         // Uses isNotEmpty, the same test as createHostnameVerifier, so a thumbprint that turns
         // off host name checks is always checked itself.
         if (StringUtils.isNotEmpty(thumbprint)) {
            builder.thumbprints(new String[]{thumbprint});
            String algorithmName = inferHashAlgorithm(thumbprint);
            // The algorithm is set only when inference returns a non-blank name.
            if (StringUtils.isNotBlank(algorithmName)) {
               builder.thumbprintAlgorithm(algorithmName);
            }
         }

         return builder.buildSSLContext().getSslContext();
      } catch (SSLException | UnsupportedEncodingException | CertificateException e) {
         throw new IllegalStateException("Could not create an SSL context.", e);
      }
   }

   /**
    * An unrecognized thumbprint format throws IllegalArgumentException, which the catch in
    * createSslContext does not cover, so it leaves create unchanged.
    */
   private String inferHashAlgorithm(final String thumbprint) {
      Validate.notEmpty(thumbprint, "The provided thumbprint is empty");

      PluginServerThumbprintAlgorithm algorithm = PluginServerThumbprintAlgorithm.detect(thumbprint);

      if (algorithm == PluginServerThumbprintAlgorithm.UNKNOWN) {
         throw new IllegalArgumentException(String.format(""
               + "An unsupported algorithm of the provided thumbprint: '%s' is detected." +
               "The supported thumbprint algorithms are: '%s'",
               thumbprint,
               PluginServerThumbprintAlgorithm.allAlgorithms()));
      }

      return algorithm.algorithmName();
   }

   private static final int CONNECT_TIMEOUT_MS = 10_000;
   private static final int SOCKET_TIMEOUT_MS = 20_000;

   /**
    * Null when no proxy is configured; in that case the credentials are ignored even if they are
    * present.
    */
   private final HttpHost _proxyHost;
   private final Credentials _proxyCredentials;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final KeystoreService _keystoreService;
}
