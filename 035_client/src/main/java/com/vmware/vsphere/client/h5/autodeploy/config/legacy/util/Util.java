/*
 * Static helpers that reach a vCenter and the Auto Deploy server: they resolve a vCenter's
 * extension manager, find an extension's viClientScripts server entry, and run one HTTP GET over
 * TLS checked either by a truststore or by a thumbprint. Most lookups log a localized message and
 * return null instead of throwing. executeRequest builds a new client on each call and shuts its
 * connection manager down afterward, so no connection state is kept between calls.
 */
package com.vmware.vsphere.client.h5.autodeploy.config.legacy.util;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.mks.util.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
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

   private static final String PARAM_SOCKET_TIMEOUT = "http.socket.timeout";
   /**
    * Read timeout for each request: 30000 ms, that is 30 seconds.
    */
   private static final Integer SOCKET_TIMEOUT_MILLIS = new Integer(30000);

   /**
    * Same text as Constants.VIM_SESSION_KEY; the provider uses that one to build its URL, and
    * executeRequest uses this one to rebuild the query, so the two must stay equal.
    */
   private static final String VIM_SESSION_KEY = "vimSessionKey";

   /**
    * Returns the host part of the vCenter service URL, or null if that URL is malformed;
    * exceptions from getService are not caught here.
    */
   public static String getVcServerHostname(String serverGuid) {
      URL vcServerUrl = null;
      String serviceUrl = "";

      try {
         VcService sourceVcServer = VimSessionUtil.getService(serverGuid);
         serviceUrl = VcServiceUtil.getServiceUrl(sourceVcServer);

         vcServerUrl = new URL(serviceUrl);
         return vcServerUrl.getHost();
      } catch (MalformedURLException e) {
         String errorMessage = getLocalizedString("Error.malformedServiceUrl",
               serviceUrl);
         _logger.error(errorMessage);
         return null;
      }
   }

   /**
    * Returns null for a null GUID or when any exception occurs while resolving the manager; the
    * error names the vCenter host when it can be found.
    */
   public static ExtensionManager getExtensionManager(String serverGuid) {
      if (serverGuid == null) {
         _logger.error("Cannot get extension manager based on a null server GUID");
         return null;
      }

      try {
         VcService sourceVcServer = VimSessionUtil.getService(serverGuid);
         ManagedObjectReference emRef = sourceVcServer.getServiceInstanceContent().extensionManager;
         return (ExtensionManager) ManagedObjectUtil.getManagedObject(emRef);
      } catch (Exception e) {
         String host;
         try {
            host = getVcServerHostname(serverGuid);
         } catch (RuntimeException re) {
            host = serverGuid;
         }
         String errorMessage = getLocalizedString("Error.extensionManagerNotFound", host);
         _logger.error(errorMessage);
         return null;
      }
   }

   /**
    * Looks the key up in the autodeployservice bundle and fills in the given parameters.
    */
   private static String getLocalizedString(String key, String... parameters) {
      return ResourceUtil.getString("autodeployservice", key, parameters,
            Util.class.getClassLoader());
   }

   /**
    * With no thumbprint the client keeps its default scheme handling; otherwise a scheme for the
    * URL's protocol replaces TLS trust. An https URL without an explicit port gives getPort -1, so
    * the default port 443 is used.
    */
   private static HttpClient getHttpClient(URL serviceUrl, String thumbprint, KeyStore truststore) {
      HttpClient client = new DefaultHttpClient();
      if (thumbprint == null) {
         return client;
      }

      SSLSocketFactory factory = getSSLSocketFactory(thumbprint, truststore);
      int port = serviceUrl.getPort() != -1 ? serviceUrl.getPort() : serviceUrl.getDefaultPort();
      Scheme scheme = new Scheme(serviceUrl.getProtocol(), factory, port);
      client.getConnectionManager().getSchemeRegistry().register(scheme);

      return client;
   }

   /**
    * A non-null truststore wins and the thumbprint is ignored; otherwise the only trust manager
    * checks the server certificate against the thumbprint, and its inner verifier also does
    * hostname checks. Returns null when TLS setup fails.
    */
   private static SSLSocketFactory getSSLSocketFactory(String thumbprint, KeyStore truststore) {
      try {
         SSLSocketFactory factory = null;
         if (truststore != null) {
            factory = new SSLSocketFactory(truststore);
         } else {
            SSLContext context = SSLContext.getInstance("TLS");
            SslThumbprintVerifier thumbVerifier = new SslThumbprintVerifier();
            thumbVerifier.setThumbprint(thumbprint);
            ThumbprintTrustManager manager = new ThumbprintTrustManager(null, thumbVerifier);
            TrustManager[] managers = {manager};
            context.init(null, managers, null);
            factory = new SSLSocketFactory(context);
            factory.setHostnameVerifier(manager.new HostnameVerifier());
         }
         return factory;
      }catch (GeneralSecurityException exception) {
         _logger.error("Failure in initializing SecurityContext.", exception);
      }
      return null;
   }

   // Returns null if the request fails.
   public static String executeRequest(URL serviceUrl, String thumbprint, String vimSessionKey,
         KeyStore truststore) {
      HttpClient client = null;
      String responseBody = null;
      URI requestUri = null;
      try {
         client = getHttpClient(serviceUrl, thumbprint, truststore);

         // With a key, the query holds only vimSessionKey and the URL's own query is dropped;
         // without one, the request has no query at all.
         if (vimSessionKey != null) {
            List<NameValuePair> urlParameters = new ArrayList<>();
            urlParameters.add(new BasicNameValuePair(VIM_SESSION_KEY, vimSessionKey));

            String query = URLEncodedUtils.format(urlParameters, "UTF-8");
            requestUri = new URI(serviceUrl.getProtocol(),
                  serviceUrl.getUserInfo(),
                  serviceUrl.getHost(),
                  serviceUrl.getPort(),
                  serviceUrl.getPath(),
                  query,
                  null);
         } else {
            requestUri = new URI(serviceUrl.getProtocol(),
                  serviceUrl.getUserInfo(),
                  serviceUrl.getHost(),
                  serviceUrl.getPort(),
                  serviceUrl.getPath(),
                  null,
                  null);
         }

         // the query may hold the session key, so it is not logged
         _logger.debug("Executing requestUri: " + requestUri.getHost() + requestUri.getPath());

         HttpGet method = new HttpGet(requestUri);
         method.setHeader("Accept", "text/xml");
         method.setHeader("Content-Type", "text/xml");
         method.getParams().setParameter(PARAM_SOCKET_TIMEOUT, SOCKET_TIMEOUT_MILLIS);

         ResponseHandler<String> handler = new BasicResponseHandler();
         // BasicResponseHandler returns the body for status codes below 300 and throws
         // HttpResponseException, a ClientProtocolException, otherwise, so an error status also
         // ends in null.
         responseBody = (String) client.execute(method, handler);

      } catch (URISyntaxException exception) {
         // Each checked failure is logged and leaves responseBody null; runtime exceptions still
         // propagate, but the finally block runs first.
         _logger.error("Executing requestUri: ", exception);
      } catch (ClientProtocolException exception) {
         _logger.error("Executing requestUri: ", exception);
      } catch (SocketTimeoutException exception) {
         _logger.error("Executing requestUri: ", exception);
      } catch (IOException exception) {
         _logger.error("Executing requestUri: ", exception);
      } finally {
         if (client != null) {
            // Each call owns its client, so shutting the manager down releases its connections and
            // stops them leaking between requests.
            client.getConnectionManager().shutdown();
         }
      }

      return responseBody;
   }

   /**
    * Returns null when the extension manager or the extension is missing, or when no server entry
    * has the viClientScripts type; otherwise it returns the first matching entry.
    */
   public static Extension.ServerInfo getServerInfo(String serverGuid, String extensionKey) {
      ExtensionManager extMngr = getExtensionManager(serverGuid);
      if (extMngr == null) {
         return null;
      }

      Extension extension = extMngr.findExtension(extensionKey);
      if (extension == null) {
         String errorMessage = getLocalizedString("Error.extensionNotFound", extensionKey,
               getVcServerHostname(serverGuid));
         _logger.error(errorMessage);
         return null;
      }

      Extension.ServerInfo[] extensionList = extension.getServer();


      // for each serverInfo, if the type == com.vmware.vim.viClientScripts,
      // we have found our URL.
      for (Extension.ServerInfo si : extensionList) {
         if (si.getType().equals(Constants.VICLIENTSCRIPTS_TYPE)) {
            return si;
         }
      }

      return null;
   }
}
