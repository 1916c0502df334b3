/*
 * For a Folder, fetches the settings of the extension registered under "com.vmware.rbd" on that
 * folder's server. The public getter looks up the extension's server info and passes its URL and
 * thumbprint to the private overload, which makes two HTTP requests. The first reads an extension
 * descriptor. The second goes to the url named in that descriptor's "extension" element, with the
 * current VIM session key added as a query parameter. The second response is parsed into
 * name/value settings plus two action links, made absolute with a base URL cut from the
 * descriptor's url. A missing server info, or any exception while fetching, is logged and gives
 * null.
 */
package com.vmware.vsphere.client.vcaddons.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.vcaddons.data.AutoDeployConfiguration;
import com.vmware.vsphere.client.vcaddons.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutoDeployPropertyProviderImpl implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(AutoDeployPropertyProviderImpl.class);

    /**
     * Returns the AutoDeployConfiguration corresponding to the extension info
     * registered on the given folder
     */
    @type("Folder")
    public AutoDeployConfiguration getAutoDeployConfiguration(ManagedObjectReference folderRef) {
       String serverGuid = folderRef.getServerGuid();
       // A null result takes the else branch, which logs and returns null without making any
       // request.
       Extension.ServerInfo serverInfo = Util.getServerInfo(serverGuid, "com.vmware.rbd");
       if (serverInfo != null) {
          AutoDeployConfiguration autoDeployConfig =
                getAutoDeployConfiguration(serverInfo.getUrl(), serverInfo.serverThumbprint, serverGuid);
          return autoDeployConfig;
       } else {
          _logger.error("Missing com.vmware.vim.viClientScripts serverInfo in AutoDeploy extension for server " + serverGuid);
          return null;
       }
    }

    /**
     * Checks if autodeploy server is installed
     * @return true if autodeploy server is installed, false otherwise
     */
    @type("Folder")
    public Boolean getAutoDeployExtensionInstalled(ManagedObjectReference folderRef) {
       String serverGuid = folderRef.getServerGuid();
       return Util.isExtensionInstalled(serverGuid, "com.vmware.rbd");
    }

    /**
     * Order matters: the session key and the second URL both come from the first response, so the
     * two requests cannot be swapped or merged.
     */
    private AutoDeployConfiguration getAutoDeployConfiguration(String url, String serverThumbprint, String serverGuid) {
       try {
          URL hostUrl = new URL(url);
          // The first request carries the server thumbprint but no session key.
          String extensionInfo = Util.executeRequest(hostUrl, serverThumbprint, null);
          Document doc = XMLUtil.parseXml(extensionInfo);
          NodeList prdNodes = doc.getDocumentElement().getChildNodes();
          int numberOfNodes = prdNodes.getLength();
          Node child = null;
          // Only element children named "extension" count, and if several match the last one is
          // kept; if none match, child stays null.
          for (int i = 0; i < numberOfNodes; i++) {
             Node node = prdNodes.item(i);
             if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("extension")) {
                child = node;
             }
          }
          String actionsUrl = XMLUtil.getChildTagValue(child, "url");
          String baseUrl = actionsUrl.replaceFirst("/vmw/rbd/extension-info", "");
          String sessionString = VimSessionUtil.getService(serverGuid).getUserSession().getKey();
          // The result has the form "<url>?vimSessionKey=<key>", and the key is not encoded.
          StringBuilder propertiesRequestBuilder = new StringBuilder(actionsUrl);
          propertiesRequestBuilder.append("?");
          propertiesRequestBuilder.append("vimSessionKey");
          propertiesRequestBuilder.append("=");
          propertiesRequestBuilder.append(sessionString);

          URL propertyUrl = new URL(propertiesRequestBuilder.toString());
          // This second request passes the session key as well as the thumbprint.
          String propertiesInfo = Util.executeRequest(propertyUrl, serverThumbprint, sessionString);
          AutoDeployConfiguration autoDeployConfig = parseAutoDeployConfiguration(propertiesInfo, baseUrl);
          return autoDeployConfig;

       } catch (MalformedURLException e) {
          _logger.error(e);
       } catch (Exception e) {
          _logger.error(e);
       }
       return null;
    }

    private AutoDeployConfiguration parseAutoDeployConfiguration(String propertiesInfo, String baseUrl) {
       AutoDeployConfiguration autoDeployConfig = new AutoDeployConfiguration();
       Document doc = XMLUtil.parseXml(propertiesInfo);
       // An unparsable response gives null rather than an empty configuration.
       if (doc == null) {
          return null;
       }
       NodeList prdNodes = doc.getDocumentElement().getChildNodes();
       List<KeyValue> keyValueList = new ArrayList<KeyValue>();
       int numberOfNodes = prdNodes.getLength();
       for (int i = 0; i < numberOfNodes; i++) {
          Node node = prdNodes.item(i);
          // Text and other non-element children fail this test and add no setting.
          if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("property")) {
             String name = XMLUtil.getChildTagValue(node, "name");
             String value = XMLUtil.getChildTagValue(node, "value");
             KeyValue keyValue = new KeyValue();
             keyValue.key = name;
             keyValue.value = value;
             keyValueList.add(keyValue);
          }
          // This test has no node-type check, but a text node's name is "#text", so only elements
          // named "actions" get in.
          if(node.getNodeName().equals("actions")) {
             Node linksNode = XMLUtil.getChildTag(node, "links");
             List<Element> linkElements = XMLUtil.getChildTags(linksNode, "url");
             int numLinks = linkElements.size();
             for (int j = 0; j < numLinks; j++) {
                Element hostLogElement = linkElements.get(j);
                String id = XMLUtil.getAttribute(hostLogElement, "id");
                String href = hostLogElement.getTextContent();
                if (id.equals("downloadTftpBootZip")) {
                   autoDeployConfig.tftpBootZipUrl = baseUrl + href;
                } else {
                   autoDeployConfig.logUrl = baseUrl + href;
                }
             }
          }
       }
       // Settings keep document order, and the array is empty, not null, when there were no
       // property elements.
       autoDeployConfig.settings = keyValueList.toArray(new KeyValue[keyValueList.size()]);
       return autoDeployConfig;
    }
}
