/*
 * Resolves vCenter details for a server GUID and sends HTTP GET requests to extension endpoints.
 * getExtensionManager looks up the extension manager through the session's service content.
 * isExtensionInstalled and getServerInfo use it to find an extension by id; getServerInfo then
 * returns that extension's first server entry of the viClientScripts type. executeRequest adds an
 * optional vimSessionKey query parameter and, when a thumbprint is given, checks the server
 * certificate against it. Most failures are logged and reported as null or false rather than
 * thrown.
 */
package com.vmware.vsphere.client.vcaddons.util;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Util {

   private static final Log _logger = LogFactory.getLog(Util.class);

   public final static String RESOURCE_BUNDLE_NAME = "vcaddonsservice";

   private static final String PARAM_SOCKET_TIMEOUT = "http.socket.timeout";
   /**
    * Read timeout applied to each request in executeRequest; a read that stalls longer ends in a
    * logged SocketTimeoutException and a null result.
    */
   private static final Integer SOCKET_TIMEOUT_MILLIS = new Integer(30000);  // 30s
   private static final String VIM_SESSION_KEY = "vimSessionKey";

   /**
    * Returns the host part of the session service's URL, or null when that URL is malformed; other
    * runtime exceptions from the lookup propagate to the caller.
    */
   public static String getVcServerHostname(String vcGuid) {
      String hostName = "";
      try {
         String vcServiceUrl = VcServiceUtil.getServiceUrl(VimSessionUtil
                  .getService(vcGuid));
         URL serviceUrl = new URL(vcServiceUrl);
        hostName = serviceUrl.getHost();
      } catch (MalformedURLException e) {
         String errorMessage = Util.getLocalizedString(
                 "Error.malformedServiceUrl", vcGuid);
         _logger.error(errorMessage);
         return null;
      }
      return hostName;
   }

   /**
    * Returns null both for a null GUID and for any exception raised while resolving the service
    * instance content or its extension manager.
    */
   public static ExtensionManager getExtensionManager(String vcGuid) {
      if (vcGuid == null) {
         _logger.error("Cannot get extension manager based on a null server GUID");
         return null;
      }
      ExtensionManager extensionManager;
      try {
         extensionManager = (ExtensionManager) ManagedObjectUtil
                  .getManagedObject(VimSessionUtil.getService(vcGuid)
                           .getServiceInstanceContent().extensionManager);
      } catch (Exception e) {
         String host;
         // The hostname lookup may itself throw a runtime exception, so the GUID is used instead
         // to keep the error message buildable; it may also return null on a malformed URL.
         try {
            host = getVcServerHostname(vcGuid);
         } catch (RuntimeException re) {
            host = vcGuid;
         }
         String errorMessage = Util.getLocalizedString(
                 "Error.extensionManagerNotFound", host);
         _logger.error(errorMessage);
         return null;
      }
      return extensionManager;
   }

   /**
    * The arguments fill the placeholders of the message stored under the key in the
    * vcaddonsservice bundle, which is loaded through this class's class loader.
    */
   public static String getLocalizedString(String key, String... arguments) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, arguments, Util.class.getClassLoader());
   }

   /**
    * Without a thumbprint the client keeps its default scheme registry. With one, the URL's
    * protocol is registered with the thumbprint-checking factory, which may be null if the TLS
    * setup failed.
    */
   private static HttpClient getHttpClient(URL url, String thumbprint) {
      HttpClient httpClient = new DefaultHttpClient();
      if (thumbprint != null) {
         SSLSocketFactory sslSocketFactory = getSSLSocketFactory(thumbprint);
         // An explicit port wins; otherwise the protocol default is used, so an https URL with no
         // port registers on 443.
         int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
         Scheme httpsScheme = new Scheme(url.getProtocol(), sslSocketFactory, port);
         httpClient.getConnectionManager().getSchemeRegistry().register(httpsScheme);
      }
      return httpClient;
   }

   /**
    * Builds a TLSv1.2 context whose only trust manager accepts the peer certificate by comparing
    * it with the given thumbprint. Hostname checking goes to the trust manager's own verifier.
    * Returns null on GeneralSecurityException.
    */
   public static SSLSocketFactory getSSLSocketFactory(String thumbprint) {

      try {
         SSLContext sslContext = SSLContext.getInstance("TLSv1.2");;

         SslThumbprintVerifier sslThumbprintVerifier = new SslThumbprintVerifier();
         sslThumbprintVerifier.setThumbprint(thumbprint);

         ThumbprintTrustManager tm = new ThumbprintTrustManager(
                 null, sslThumbprintVerifier);

         // Null key managers mean no client certificate is offered; a null SecureRandom selects
         // the default source.
         sslContext.init(null, new TrustManager[]{tm}, null);
         SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext);
         sslSocketFactory.setHostnameVerifier(tm.new HostnameVerifier());
         return sslSocketFactory;
      } catch (GeneralSecurityException e) {
         _logger.error("Failure in initializing SecurityContext.", e);
      }
      return null;
   }

   /**
    * Calls the extension URL to get a response
    */
   public static String executeRequest(URL url, String thumbprint, String vimSessionKey) {
      HttpClient httpClient = null;
      String responseStr = null;
      URI requestUri = null;
      try {
         // Each call builds its own client, which the finally block shuts down.
         httpClient = getHttpClient(url, thumbprint);

         if (vimSessionKey != null) {
            List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
            queryParams.add(new BasicNameValuePair(VIM_SESSION_KEY, vimSessionKey));
            String query = URLEncodedUtils.format(queryParams, "UTF-8");
            // The URI is rebuilt from the URL's parts, so any query or fragment already in the URL
            // is dropped. A port of -1 passes through and means no port.
            requestUri = new URI(url.getProtocol(), url.getUserInfo(),
                  url.getHost(), url.getPort(), url.getPath(), query, null);
         } else {
            requestUri = new URI(url.getProtocol(), url.getUserInfo(),
                  url.getHost(), url.getPort(), url.getPath(), null, null);
         }

         // the session key stays out of the log
         _logger.debug("Executing requestUri: " + url.toString());

         HttpGet req = new HttpGet(requestUri);
         req.setHeader("Accept", "text/xml");
         req.setHeader("Content-Type", "text/xml");
         req.getParams().setParameter(PARAM_SOCKET_TIMEOUT, SOCKET_TIMEOUT_MILLIS);

         ResponseHandler<String> responseHandler = new BasicResponseHandler();
         // BasicResponseHandler returns the body only for status codes below 300. Other codes
         // raise a ClientProtocolException, which is caught below, so the method returns null.
         responseStr = httpClient.execute(req, responseHandler);
      } catch (URISyntaxException e) {
         _logger.error("Executing requestUri: ", e);
      } catch (ClientProtocolException e) {
         _logger.error("Executing requestUri: ", e);
      } catch (SocketTimeoutException e) {
         _logger.error("Executing requestUri: ", e);
      } catch (IOException e) {
         _logger.error("Executing requestUri: ", e);
      }
      finally {
         // Shutting down the connection manager releases this client's connections on both success
         // and failure.
         if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
         }
      }
      return responseStr;
   }

   /**
    * Returns false when the extension manager cannot be obtained or when no extension is
    * registered under the id.
    */
   public static Boolean isExtensionInstalled(String vcGuid, String pluginId) {
      ExtensionManager extensionManager = getExtensionManager(vcGuid);
      if (extensionManager == null) {
         return false;
      }
      Extension extension = extensionManager.findExtension(pluginId);
      // if the query doesn't throw an exception and returns an extension, it
      // should be enabled
      return extension != null;
   }

   public static Extension.ServerInfo getServerInfo(String vcGuid, String pluginId) {
      ExtensionManager extensionManager = getExtensionManager(vcGuid);
      if (extensionManager == null) {
         return null;
      }
      // An id that is not registered is logged with the server hostname and yields null.
      Extension extension = extensionManager.findExtension(pluginId);
      if (extension == null) {
         String errorMessage = Util.getLocalizedString(
                 "Error.extensionNotFound", pluginId, getVcServerHostname(vcGuid));
         _logger.error(errorMessage);
         return null;
      }
      // Entries are scanned in the order the server returned them; the first viClientScripts match
      // wins, and null means none matched.
      for (Extension.ServerInfo si : extension.getServer()) {
         // retrieve the first Server Info that is viClientScripts
         if (si.getType().equals("com.vmware.vim.viClientScripts")) {
            return si;
         }
      }
      return null;
   }
}
