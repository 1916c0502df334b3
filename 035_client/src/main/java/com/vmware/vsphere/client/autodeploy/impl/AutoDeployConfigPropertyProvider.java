package com.vmware.vsphere.client.autodeploy.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.mks.util.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.autodeploy.ConfigData;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AutoDeployConfigPropertyProvider retrieves the AutoDeployConfig object.
 */
public class AutoDeployConfigPropertyProvider implements PropertyProviderBean {

   /**
    * Logs failures only; the public getter reports every failure to its caller as null.
    */
   private static final Log _logger = LogFactory.getLog(AutoDeployConfigPropertyProvider.class);

   /**
    * This method is called by the framework to get the value of the
    * <em>autoDeployConfig</em> property of a resources.
    *
    * @param  objRef
    *            a reference to VC/ESX managed object
    * @return the AutoDeploy configuration data, or null if it cannot be retrieved
    */
   @type("Folder")
   public ConfigData getAutoDeployConfig(ManagedObjectReference objRef){

      // The server GUID chooses the vCenter whose extension manager and user session are used for
      // both requests below.
      String serverGuid = objRef.getServerGuid();

      // Null when there is no extension manager, no extension under this key, or no server entry
      // of the client-scripts type.
      Extension.ServerInfo si = Util.getServerInfo(serverGuid, Constants.AUTODEPLOY_EXTENSION_KEY);

      if (si != null) {
         return getAutoDeployConfiguration(si.getUrl(), si.serverThumbprint, serverGuid);
      } else {
         _logger
               .error("Missing " + Constants.VICLIENTSCRIPTS_TYPE + " serverInfo in AutoDeploy extension for server "
                     + serverGuid);
         // The framework gets null in place of a ConfigData whenever the lookup above fails.
         return null;
      }
   }

   /**
    * Retrieves auto deploy configuration XML file from the VC
    * and creates ConfigData object based on it data, using parseAutoDeployConfiguration method
    *
    * @param sourceURL
    *          extension url
    * @param thumbprint
    *          thumbprint used to secure the connection
    * @param serverGuid
    *          the server GUID
    * @return ConfigData for AutoDeploy service
    */
   private ConfigData getAutoDeployConfiguration(String sourceURL, String thumbprint, String serverGuid) {

      // Two GET requests in order: the first, to the registered extension URL, returns the
      // extension info. The second, to the "url" value read from that info, returns the
      // configuration and carries the session key.
      try {
         URL autoDeployURL = new URL(sourceURL);

         // No session key on the first request; only the thumbprint secures it.
         String response = Util.executeRequest(autoDeployURL, thumbprint, null);

         Document xmlDocument = XMLUtil.parseXml(response);
         Node root = xmlDocument.getDocumentElement();
         NodeList children = root.getChildNodes();

         Node extension = null;

         // If several "extension" elements are present, the last one wins.
         for (int i = 0, n = children.getLength(); i < n; i++) {
            Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
               if (child.getNodeName().equals(Constants.AUTODEPLOY_EXTENSION_NODE_XML)) {
                   extension = child;
               }
            }
         }

         // Get the autodeploy server host
         String xmlURL = XMLUtil.getChildTagValue(extension, Constants.AUTODEPLOY_URL_NODE_XML);
         String autoDeployHost = xmlURL.replaceFirst("/vmw/rbd/extension-info", "");

         // The key of the current user's vCenter session is what the second request presents to
         // the AutoDeploy service.
         VcService vcServer = VimSessionUtil.getService(serverGuid);
         String vimSessionKey = vcServer.getUserSession().getKey();

         // Append the vimSessionKey parameter to the url
         StringBuilder query = new StringBuilder(xmlURL);
         // executeRequest rebuilds the URI from the path alone and adds its own vimSessionKey
         // query, so this appended query does not reach the server as built here.
         query.append("?");
         query.append(Constants.VIM_SESSION_KEY);
         query.append("=");
         query.append(vimSessionKey);

         autoDeployURL = new URL(query.toString());
         response = Util.executeRequest(autoDeployURL, thumbprint, vimSessionKey);

         return parseAutoDeployConfiguration(response, autoDeployHost);

       }  catch (MalformedURLException e) {
          _logger.error(e);
       } catch (Exception e) {
          _logger.error(e);
       }
       // Reached only after an exception has been logged.
       return null;
   }

   /**
    * Parses xml and returns an AutoDeployConfig object based on it.
    *
    * @param autoDeployConfigXmlStr
    *          string containing valid xml description of the configuration
    * @param autoDeployHost
    *          host name of the auto deploy service
    * @return AutoDeployConfig
    *          populated based on the autoDeployConfigXmlStr data
    */
   private ConfigData parseAutoDeployConfiguration(String autoDeployConfigXmlStr, String autoDeployHost) {

      // Fields stay unset when the matching XML is absent: no download link leaves tftpBootZipUrl
      // empty, and no other link leaves logUrl empty.
      ConfigData autoDeployConfig = new ConfigData();
      Document xmlDocument = null;
      xmlDocument = XMLUtil.parseXml(autoDeployConfigXmlStr);

      // An unparsable response yields null, not an empty ConfigData.
      if (xmlDocument == null) {
         return null;
      }

      Node root = xmlDocument.getDocumentElement();
      NodeList children = root.getChildNodes();
      List<KeyValue>propertyList = new ArrayList<KeyValue>();

      for (int i = 0, n = children.getLength(); i < n; i++) {
         Node child = children.item(i);
         /*
          * Parsing properties
          */
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            // Properties are kept in document order, and duplicate names are kept as separate
            // entries.
            if (child.getNodeName().equals(Constants.AUTODEPLOY_PROPERTY_TAG)) {

               String propertyName = XMLUtil.getChildTagValue(child, Constants.AUTODEPLOY_NAME_TAG);
               String propertyValue = XMLUtil.getChildTagValue(child, Constants.AUTODEPLOY_VALUE_TAG);

               KeyValue adKeyValue = new KeyValue();
               adKeyValue.key = propertyName;
               adKeyValue.value = propertyValue;
               propertyList.add(adKeyValue);
            }
         }
         /*
          * Parsing actions
          * Format:
          * <actions>
          *   <links>
          *     <url id='...'>...</url>
          *     <url id='downloadTftpBootZip'>...</url>
          *   </links>
          * </actions>
          */
         if (child.getNodeName().equals(Constants.AUTODEPLOY_ACTIONS_TAG)) {
            Element links = XMLUtil.getChildTag(child, Constants.AUTODEPLOY_LINKS_TAG);
            List<Element> urlTags = XMLUtil.getChildTags(links, Constants.AUTODEPLOY_URL_NODE_XML);

            for (int j = 0, k = urlTags.size(); j < k; j++) {
               Element actionChild = urlTags.get(j);

               String urlName = XMLUtil.getAttribute(actionChild, "id");
               String urlValue = actionChild.getTextContent();

               // Any link id other than "downloadTftpBootZip" is stored as the log URL. With
               // several such links, the last one in the document wins.
               if (urlName.equals("downloadTftpBootZip")) {
                  autoDeployConfig.tftpBootZipUrl = autoDeployHost + urlValue;
               } else {
                  autoDeployConfig.logUrl = autoDeployHost + urlValue;
               }

            }
         }
      }

      // With no property elements this is an empty array, never null.
      autoDeployConfig.settings = propertyList.toArray(new KeyValue[propertyList.size()]);
      return autoDeployConfig;
   }

   /**
    * XML element names and extension identifiers shared by the provider and Util.
    */
   private static class Constants {
      public static final String AUTODEPLOY_EXTENSION_KEY = "com.vmware.rbd";
      public static final String VICLIENTSCRIPTS_TYPE = "com.vmware.vim.viClientScripts";

      public static final String VIM_SESSION_KEY = "vimSessionKey";

      public static final String AUTODEPLOY_EXTENSION_NODE_XML = "extension";
      public static final String AUTODEPLOY_URL_NODE_XML = "url";
      public static final String AUTODEPLOY_PROPERTY_TAG = "property";
      public static final String AUTODEPLOY_ACTIONS_TAG = "actions";
      public static final String AUTODEPLOY_LINKS_TAG = "links";
      public static final String AUTODEPLOY_NAME_TAG = "name";
      public static final String AUTODEPLOY_VALUE_TAG = "value";
   }

   private static class Util {
      private static final Log _logger = LogFactory.getLog(Util.class);

      public static final String RESOURCE_BUNDLE_NAME = "autodeployservice";

      private static final String PARAM_SOCKET_TIMEOUT = "http.socket.timeout";
      /**
       * 30000 ms, i.e. a 30 second socket read timeout for every request.
       */
      private static final Integer SOCKET_TIMEOUT_MILLIS = new Integer(30000);
      private static final String VIM_SESSION_KEY = "vimSessionKey";

      public static String getVcServerHostname(String serverGuid) {
         // Kept outside the try so the malformed value can be put into the error message.
         String serviceUrl = "";
         try {
            VcService sourceVcServer = VimSessionUtil.getService(serverGuid);
            serviceUrl = VcServiceUtil.getServiceUrl(sourceVcServer);
            URL vcServerUrl = new URL(serviceUrl);

            return vcServerUrl.getHost();
         }  catch (MalformedURLException e) {
            String errorMessage = getLocalizedString("Error.malformedServiceUrl", serviceUrl);
            _logger.error(errorMessage);

            // Callers only place this host into log messages, so null appears there as the text
            // "null".
            return null;
         }
      }

      public static ExtensionManager getExtensionManager(String serverGuid) {

         // A null GUID is rejected up front and logged separately from lookup failures.
         if (serverGuid == null) {
            _logger.error("Cannot get extension manager based on a null server GUID");
            return null;
         }

         try {
            VcService sourceVcServer = VimSessionUtil.getService(serverGuid);
            ManagedObjectReference emRef = sourceVcServer.getServiceInstanceContent().extensionManager;
            return (ExtensionManager) ManagedObjectUtil.getManagedObject(emRef);
         } catch (Exception e) {
            // Any failure while resolving the service or the manager is reduced to a logged
            // message and null.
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

      public static String getLocalizedString(String key, String... args) {
         String result = ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args,
             Util.class.getClassLoader());

         return result;
      }

      /**
       * Returns HttpClient for the serviceUrl and thumbprint.
       * If thumbprint is null, the method returns HttpClient for the serviceUrl with default trust manager
       *
       * @param serviceUrl
       *          url the client connects to
       * @param thumbprint
       *          thumbprint is obtained from the certificate, used to secure the serviceUrl connection
       * @return HttpClient for the provided url and with the matching trust manager
       */
      private static HttpClient getHttpClient(URL serviceUrl, String thumbprint) {
         // Default HttpClient will be returned if the thumbprint is not specified
         HttpClient client = new DefaultHttpClient();

         // Without a thumbprint, the client falls back to the default trust handling for the URL's
         // scheme.
         if (thumbprint == null) {
            return client;
         }

         SSLSocketFactory factory = getSSLSocketFactory(thumbprint);

         // The scheme registered under the URL's protocol and port replaces the default, so
         // connections to that scheme use the thumbprint check.
         int port = serviceUrl.getPort() != -1 ? serviceUrl.getPort() : serviceUrl.getDefaultPort();
         Scheme scheme = new Scheme(serviceUrl.getProtocol(), factory, port);
         client.getConnectionManager().getSchemeRegistry().register(scheme);

         return client;
      }

      /**
       * Returns SSLSocketFactory with custom thumbprint trust manager initialized based on the thumbprint
       *
       * @param thumbprint
       *          thumbprint the server certificate has to match
       * @return SSLSOcketFactory with custom thumbprint trust manager
       */
      private static SSLSocketFactory getSSLSocketFactory(String thumbprint) {
         try {
            SSLContext context = SSLContext.getInstance("SSL");
            // Initialize trust manager
            SslThumbprintVerifier thumbVerifier = new SslThumbprintVerifier();
            thumbVerifier.setThumbprint(thumbprint);

            // Trust rests on the certificate matching the given thumbprint, not on a certificate
            // chain.
            ThumbprintTrustManager manager = new ThumbprintTrustManager(null, thumbVerifier);
            TrustManager[] managers = new TrustManager[] { manager };

            context.init(null, managers, null);
            final SSLSocketFactory factory = new SSLSocketFactory(context);

            // The host name check is also delegated to the thumbprint trust manager instead of the
            // default host name verifier.
            factory.setHostnameVerifier(manager.new HostnameVerifier());

            return factory;
         } catch (GeneralSecurityException exception) {
            _logger.error("Failure in initializing SecurityContext.", exception);
         }
         // Reached only when the SSL context could not be created or initialised.
         return null;
      }

      /**
       * Executes GET request for the provided serviceUrl
       *
       * @param serviceUrl
       *          url the request is sent to
       * @param thumbprint
       *          thumbprint is obtained from the certificate, used to secure the serviceUrl connection
       * @param vimSessionKey
       *          vcClient vim session key. The key will be added as request parameter.
       * @return request response
       */
      public static String executeRequest(URL serviceUrl, String thumbprint, String vimSessionKey) {
         // A new client is created per call and shut down in the finally block, so no connection
         // is reused across requests.
         HttpClient client = null;
         String responseBody = null;
         URI requestUri = null;

         try {
            client = getHttpClient(serviceUrl, thumbprint);

            // The session key is sent as the only query parameter, named vimSessionKey.
            if (vimSessionKey != null) {
               List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
               urlParameters.add(new BasicNameValuePair(VIM_SESSION_KEY, vimSessionKey));

               String query = URLEncodedUtils.format(urlParameters, "UTF-8");

               requestUri = new URI(serviceUrl.getProtocol(), serviceUrl.getUserInfo(), serviceUrl.getHost(),
                     serviceUrl.getPort(), serviceUrl.getPath(), query, null);
            } else {
               requestUri = new URI(serviceUrl.getProtocol(), serviceUrl.getUserInfo(), serviceUrl.getHost(),
                     serviceUrl.getPort(), serviceUrl.getPath(), null, null);
            }

            // The query and user info are left out, they may hold the session key
            _logger.debug("Executing requestUri: " + requestUri.getScheme() + "://" + requestUri.getHost() + ":"
                  + requestUri.getPort() + requestUri.getRawPath());

            // Create the GET request
            HttpGet method = new HttpGet(requestUri);
            // Both headers ask for XML, which is all the callers parse.
            method.setHeader("Accept", "text/xml");
            method.setHeader("Content-Type", "text/xml");
            // Setting timeout
            method.getParams().setParameter(PARAM_SOCKET_TIMEOUT, SOCKET_TIMEOUT_MILLIS);

            // BasicResponseHandler throws for any status of 300 or above, so non-success replies
            // end in the catch blocks and return null.
            ResponseHandler<String> handler = new BasicResponseHandler();

            responseBody = client.execute(method, handler);
         } catch (URISyntaxException exception) {
            _logger.error("Executing requestUri: ", exception);
         } catch (ClientProtocolException exception) {
            _logger.error("Executing requestUri: ", exception);
         } catch (SocketTimeoutException exception) {
            _logger.error("Executing requestUri: ", exception);
         } catch (IOException exception) {
            _logger.error("Executing requestUri: ", exception);
         } finally {
            // The client is always released, including after a failed request.
            if (client != null) {
               client.getConnectionManager().shutdown();
            }
         }
         // Null after any logged failure; callers must handle a null body.
         return responseBody;
      }

      /**
       * Returns ServerInfo object (contains thumbprint and other data) for the provided serverGUID and extensionKey
       *
       * @param serverGuid
       *          the server GUID
       * @param extensionKey
       *          key for the extension in the extension manager
       * @return ServerInfo
       */
      public static Extension.ServerInfo getServerInfo(String serverGuid, String extensionKey) {
         // getExtensionManager has already logged why it returned null.
         ExtensionManager extMngr = getExtensionManager(serverGuid);

         if (extMngr == null) {
            return null;
         }

         Extension extension = extMngr.findExtension(extensionKey);
         if (extension == null) {
            String errorMessage = getLocalizedString("Error.extensionNotFound", extensionKey, getVcServerHostname(serverGuid));
            _logger.error(errorMessage);
            return null;
         }

         // The first server entry of the client-scripts type is returned; any later entries of
         // that type are ignored.
         Extension.ServerInfo[] extensionList = extension.getServer();
         for (Extension.ServerInfo si : extensionList) {
            if (si.getType().equals(Constants.VICLIENTSCRIPTS_TYPE)) {
               return si;
            }
         }
         // Null without logging when the extension has no entry of this type.
         return null;
      }
   }
}
