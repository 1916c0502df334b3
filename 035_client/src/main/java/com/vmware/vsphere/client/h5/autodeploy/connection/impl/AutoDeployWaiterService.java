/*
 * Talks HTTP or HTTPS to the Auto Deploy waiter service: it reads the base URL of a resource and
 * PUTs the content of a resource, both under a per-plugin cache path built from the root URI. Each
 * request builds its URL through getResourceMetaUrl and passes its connection through
 * handleHttpsConnection before any I/O. Each request also carries the vCenter user-session key, as
 * a header when API hardening is supported or, for uploads without it, as query parameters. HTTPS
 * connections get a TLS context whose trust manager and hostname verifier are created lazily, once
 * per instance, and defer to the JVM defaults.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.util.AutoDeployUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Auto Deploy Waiter Service
 *
 */
public class AutoDeployWaiterService {

   private static final Log _logger = LogFactory.getLog(AutoDeployWaiterService.class);
   /**
    * Ends with "/" once the constructor runs, so getResourceMetaUrl can append its relative path
    * directly.
    */
   private String _rootUri;
   private final VcService _vcService;
   private final boolean _isApiHardeningSupported;
   /**
    * Both are built on first HTTPS use by their getters and reused for later connections of this
    * instance.
    */
   private HostnameVerifier _hostnameVerifier;
   private TrustManager[] _trustAllCerts;

   /**
    * Used both as the chunk size for upload writes and as the char buffer size when reading
    * responses.
    */
   private final static int BUFFER_SIZE = 512;

   /**
    * Creates auto deploy waiter service
    * */
   public AutoDeployWaiterService(URI waiterServiceUri, VcService vcService, Boolean isApiHardeningSupported) {
      _vcService = vcService;
      _rootUri = waiterServiceUri.toString();
      // A null capability flag counts as false, so only an explicit TRUE switches to header-based
      // session passing.
      _isApiHardeningSupported = Boolean.TRUE.equals(isApiHardeningSupported);
      // For example a root of "R/base" becomes "R/base/", while "R/base/" is kept unchanged.
      if (!_rootUri.endsWith("/")) {
         _rootUri += "/";
      }
   }

   /**
    * Returns the trust manager to be used for HttpsConnection
    */
   private TrustManager[] getTrustAllCerts() {

      if (_trustAllCerts == null) {
         // Create a trust manager that validates server certificate chains against the default trust store
         _trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
               return null;
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] certs,
                  final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] certs,
                  final String authType) throws CertificateException {
               // Server chains are judged by the JVM default X509TrustManager, looked up again on
               // every check. A CertificateException from it aborts the TLS handshake.
               getDefaultTrustManager().checkServerTrusted(certs, authType);
            }
         } };
      }

      return _trustAllCerts;
   }

   /**
    * Initialising with a null KeyStore makes the factory load the default trust store. The first
    * X509TrustManager it yields is returned; lookup errors are wrapped in a CertificateException,
    * and a factory offering no X509 manager also ends in one.
    */
   private static X509TrustManager getDefaultTrustManager() throws CertificateException {
      try {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(
               TrustManagerFactory.getDefaultAlgorithm());
         tmf.init((KeyStore) null);
         for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
               return (X509TrustManager) tm;
            }
         }
      } catch (GeneralSecurityException e) {
         throw new CertificateException(e);
      }
      throw new CertificateException("No default X509TrustManager available");
   }

   /**
    * Returns the hostname verifier
    */
   private HostnameVerifier getHostnameVerifier() {
      if (_hostnameVerifier == null) {
         _hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(final String urlHostName, final SSLSession session) {
               // Defers to whatever default verifier HttpsURLConnection has at the moment of
               // verification.
               return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
            }

         };
      }
      return _hostnameVerifier;
   }

   /**
    * Gets the base url for the specified resource from the Auto Deploy waiter
    * service.
    *
    * @param plugin
    *           The plugin the resource belongs to
    * @param resourceName
    *           The resource name
    * @return baseUrl, or null if it could not be retrieved
    */
   public String getResourceBaseUrl(final String plugin,
         final String resourceName) {
      // Every failure is turned into a null result: a malformed URL, a connection error, or an
      // error status surfacing as an IOException from getInputStream.
      try {
         URL url = new URL(getResourceMetaUrl(plugin, resourceName) + "/base-url");
         return this.getContentAsString(url);
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Uploads the content of the specified resource to the Auto Deploy waiter
    * service.
    *
    * @param plugin
    *           The plugin the resource belongs to
    * @param resourceName
    *           The resource name
    * @param content
    *           The resource content
    */
   public void uploadResource(final String plugin,
         final String resourceName, final byte[] content)
         throws Exception {

      String sessionKey = _vcService.getConnectionInfo().getUserSession().key;
      // With hardening, the session key travels only in the header set below. Without it, the same
      // key is sent as both the session and vimSessionKey query parameters.
      String path = _isApiHardeningSupported ?
            "/content" :
            String.format("/content?session=%s&vimSessionKey=%s", sessionKey, sessionKey);
      URL url = new URL(getResourceMetaUrl(plugin, resourceName) + path);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      // TLS settings must be in place before getOutputStream opens the connection.
      handleHttpsConnection(connection);

      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      if( _isApiHardeningSupported ) {
         // In versions with API Hardening we need to also add the sessionKey as HTTP header.
         connection.setRequestProperty("vmware-vim-session-id", sessionKey);
      }

      try (OutputStream outputStream = connection.getOutputStream()) {
         // The body is written in 512-byte chunks, so 1200 bytes go out as 512, 512 and 176. An
         // empty array writes nothing and sends an empty body.
         for (int offset = 0; offset < content.length; offset += BUFFER_SIZE) {
            int size = Math.min(BUFFER_SIZE, content.length - offset);
            outputStream.write(content, offset, size);
         }
         outputStream.flush();
      }

      // Only status 200 counts as success. Otherwise the error body becomes the exception message;
      // when the server sends no error body, a localized generic upload-failure text is used.
      if (connection.getResponseCode() != 200) {
         try (InputStream errorStream = connection.getErrorStream()) {
            if (errorStream != null) {
               String errorMsg = this.readStreamContent(errorStream);
               _logger.error(
                     String.format("Failed to upload resource. Status code %d. %s",
                           connection.getResponseCode(), errorMsg));
               throw new Exception(errorMsg);
            } else {
               _logger.error(
                     String.format("Failed to upload resource. Status code %d.",
                           connection.getResponseCode()));
               throw new Exception(
                     AutoDeployUtil.getLocalizedString("scriptBundle.upload.uploadFail"));
            }
         }
      }
   }

   private String getResourceMetaUrl(final String plugin,
         final String resourceName) {
      // The resource name is URL-safe Base64 encoded so any characters fit in a single path
      // segment; the plugin is inserted as given. For example, plugin P and name N yield root +
      // "cache/default-vc/P/" + encode(N).
      return _rootUri + String.format("cache/default-vc/%s/%s", plugin,
            this.base64UrlEncode(resourceName));
   }

   private String getContentAsString(final URL url) throws Exception {
      URLConnection connection = url.openConnection();
      if (connection != null) {

         this.handleHttpsConnection(connection);

         // Disables caching so every base-URL read reaches the server.
         connection.setUseCaches(false);
         if( _isApiHardeningSupported ) {
            // In versions with API Hardening we need to also add the sessionKey as HTTP header.
            String sessionKey = _vcService.getConnectionInfo().getUserSession().key;
            connection.addRequestProperty("vmware-vim-session-id", sessionKey);
         }

         try (InputStream inputStream = connection.getInputStream()) {
            return this.readStreamContent(inputStream);
         }
      }

      return null;
   }

   private String readStreamContent(InputStream inputStream) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuffer response = new StringBuffer();

      int readCount;
      char[] buffer = new char[BUFFER_SIZE];

      // read returns -1 at end of stream, which ends the loop. The InputStreamReader decodes with
      // the platform default charset.
      while ((readCount = reader.read(buffer)) > 0) {
         response.append(buffer, 0, readCount);
      }

      return response.toString();
   }

   /**
    * Plain HTTP connections pass through untouched. Each HTTPS connection gets a fresh TLS
    * SSLContext built with no key managers, the shared trust manager array and a new SecureRandom.
    */
   private void handleHttpsConnection(URLConnection connection) throws Exception {
      if (connection instanceof HttpsURLConnection) {
         HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
         httpsConnection.setHostnameVerifier(getHostnameVerifier());
         SSLContext sslContext = SSLContext.getInstance("TLS");
         sslContext.init(null, getTrustAllCerts(), new SecureRandom());
         httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
      }
   }

   private String base64UrlEncode(final String s) {
      // URL-safe Base64 variant of the UTF-8 bytes (padding kept)
      String result =
            Base64.encodeBase64String(s.getBytes(StandardCharsets.UTF_8));
      // For example, the bytes 0x3F 0x3E 0x3E encode to "Pz4+", which becomes "Pz4-". '/' likewise
      // becomes '_', and '=' padding stays.
      result = result.replace('+', '-');
      result = result.replace('/', '_');
      return result;
   }

}
