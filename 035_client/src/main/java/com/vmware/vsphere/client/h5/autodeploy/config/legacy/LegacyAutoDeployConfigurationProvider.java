/*
 * Finds the Auto Deploy extension's client-scripts server entry on a vCenter, reads the XML it
 * serves to learn the Auto Deploy URL, then fetches that URL with the user's vim session key and
 * turns the reply into an AutoDeployConfiguration. The public method gets the server entry through
 * Util; the private overload makes two HTTP calls in order through Util.executeRequest, sharing
 * the keystore; the parser fills settings from property elements and download URLs from the
 * actions links. Failures inside the fetch and parse are logged and reported as null, not thrown.
 */
package com.vmware.vsphere.client.h5.autodeploy.config.legacy;

import static com.vmware.vsphere.client.h5.autodeploy.config.legacy.util.Constants.*;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.vcaddons.data.AutoDeployConfiguration;
import com.vmware.vsphere.client.h5.autodeploy.config.legacy.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches the configuration of the legacy Auto Deploy service: its settings and
 * the TFTP boot zip and log download URLs.
 */
public class LegacyAutoDeployConfigurationProvider {

   private static final Log _logger = LogFactory
         .getLog(LegacyAutoDeployConfigurationProvider.class);

   /**
    * Supplies the truststore for every request; when getKeyStore returns a store, Util trusts by
    * that store and the thumbprint is not used.
    */
   private final KeystoreService _keystoreService;

   public LegacyAutoDeployConfigurationProvider(KeystoreService keystoreService) {
      _keystoreService = keystoreService;
   }

   /**
    * Returns null when the extension or its viClientScripts server entry is missing, or when any
    * later fetch or parse step fails.
    */
   public AutoDeployConfiguration getAutoDeployConfiguration(ManagedObjectReference objRef) {
      String serverGuid = objRef.getServerGuid();
      Extension.ServerInfo si = Util.getServerInfo(serverGuid, AUTODEPLOY_EXTENSION_KEY);

      if (si != null) {
         return getAutoDeployConfiguration(si.getUrl(), si.serverThumbprint, serverGuid);
      }
      _logger.error("Missing " + VICLIENTSCRIPTS_TYPE + " serverInfo in AutoDeploy extension " +
            "for server " + serverGuid);

      return null;
   }

   /**
    * The first request sends no session key and only discovers the Auto Deploy URL; the second
    * request needs that URL, so the two calls must run in this order.
    */
   private AutoDeployConfiguration getAutoDeployConfiguration(String sourceURL,
         String thumbprint, String serverGuid) {
      try {
         URL url = new URL(sourceURL);
         String response = Util.executeRequest(url, thumbprint, null, _keystoreService.getKeyStore());
         Document xmlDocument = XMLUtil.parseXml(response);
         Node root = xmlDocument.getDocumentElement();
         NodeList children = root.getChildNodes();
         String xmlUrl = null;
         // Takes the first extension element that has a url child; any later extension elements
         // are ignored.
         for (int i = 0, n = children.getLength(); i < n; i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
               if (child.getNodeName().equals(AUTODEPLOY_EXTENSION_NODE_XML)) {
                  xmlUrl = XMLUtil.getChildTagValue(child, AUTODEPLOY_URL_NODE_XML);
                  if (xmlUrl != null) {
                     break;
                  }
               }
            }
         }
         // With no url found, no session lookup or second request is made.
         if (xmlUrl == null) {
            return null;
         }

         VcService vcServer = VimSessionUtil.getService(serverGuid);

         String vimSessionKey = vcServer.getConnectionInfo().getUserSession().getKey();

         // base host of the Auto Deploy service, without any path
         URIBuilder configUrl = new URIBuilder(xmlUrl);
         configUrl.setPath("");
         String autoDeployHost = configUrl.build().toString();

         // modify the url and get extension information
         // modify by adding the vimSessionKey
         URIBuilder extensionInfoUrl = new URIBuilder(xmlUrl);
         extensionInfoUrl.setParameter(VIM_SESSION_KEY, vimSessionKey);
         url = extensionInfoUrl.build().toURL();
         // executeRequest rebuilds the query from the session key alone, so the request carries
         // just vimSessionKey whatever else this URL's query held.
         response = Util.executeRequest(url, thumbprint, vimSessionKey, _keystoreService.getKeyStore());

         return parseAutoDeployConfiguration(response, autoDeployHost);
      } catch (Exception e) {
         _logger.error("Unable to retrieve AutoDeploy service information.", e);
         return null;
      }
   }

   /**
    * Returns null only if the XML does not parse; otherwise settings is always set, as an empty
    * array when there are no property elements.
    */
   private AutoDeployConfiguration parseAutoDeployConfiguration(
         String autoDeployConfigXmlStr, String autoDeployHost) {

      AutoDeployConfiguration autoDeployConfig = new AutoDeployConfiguration();

      Document xmlDocument = null;

      xmlDocument = XMLUtil.parseXml(autoDeployConfigXmlStr);
      if (xmlDocument == null) {
         return null;
      }

      Node root = xmlDocument.getDocumentElement();
      NodeList children = root.getChildNodes();
      List<KeyValue> propertyList = new ArrayList<>();
      for (int i = 0, n = children.getLength(); i < n; i++) {
         Node child = children.item(i);

         // parse children that are "property" tags
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            // Each property element becomes one KeyValue in document order; duplicate names are
            // all kept.
            if (child.getNodeName().equals(AUTODEPLOY_PROPERTY_TAG)) {
               String propertyName = XMLUtil.getChildTagValue(child, AUTODEPLOY_NAME_TAG);
               String propertyValue = XMLUtil.getChildTagValue(child, AUTODEPLOY_VALUE_TAG);
               KeyValue adKeyValue = new KeyValue();
               adKeyValue.key = propertyName;
               adKeyValue.value = propertyValue;
               propertyList.add(adKeyValue);
            }
         }

         // parse children that are "actions" tags
         if (child.getNodeName().equals(AUTODEPLOY_ACTIONS_TAG)) {
            Element links = XMLUtil.getChildTag(child, AUTODEPLOY_LINKS_TAG);
            List<Element> urlTags = XMLUtil.getChildTags(links, AUTODEPLOY_URL_NODE_XML);
            for (Element actionChild : urlTags) {
               String urlName = XMLUtil.getAttribute(actionChild, "id");
               String urlValue = actionChild.getTextContent();
               if (urlName.equals("downloadTftpBootZip")) {
                  autoDeployConfig.tftpBootZipUrl = autoDeployHost + urlValue;
               } else {
                  autoDeployConfig.logUrl = autoDeployHost + urlValue;
               }
            }
         }
      }
      // Two property elements give a settings array of length 2.
      autoDeployConfig.settings = propertyList.toArray(new KeyValue[propertyList.size()]);
      return autoDeployConfig;
   }
}
