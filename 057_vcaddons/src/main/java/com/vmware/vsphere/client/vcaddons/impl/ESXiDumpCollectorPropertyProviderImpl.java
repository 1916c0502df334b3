/*
 * For a Folder, reads the configuration of the "com.vmware.netdump" extension on the folder's
 * server. It takes the registered URL, removes "extension.xml" from it and fetches that location
 * with neither thumbprint nor session key. Each top-level "property" element of the XML response
 * becomes a key/value setting. A missing server info or a malformed URL is logged and gives null,
 * as does a response that does not parse.
 */
package com.vmware.vsphere.client.vcaddons.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.vim.vcaddons.data.ESXiDumpCollectorConfiguration;
import com.vmware.vsphere.client.vcaddons.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESXiDumpCollectorPropertyProviderImpl implements PropertyProviderBean {
    private static final Log _logger = LogFactory.getLog(ESXiDumpCollectorPropertyProviderImpl.class);

    /**
     * Returns the ESXiDumpCollectorConfiguration corresponding to the extension info
     * registered on the given folder
     * @return ESXiDumpCollectorConfiguration
     */
    @type("Folder")
    public ESXiDumpCollectorConfiguration getESXiDumpCollectorConfiguration(ManagedObjectReference folderRef) {
       String serverGuid = folderRef.getServerGuid();
       Extension.ServerInfo serverInfo = Util.getServerInfo(serverGuid, "com.vmware.netdump");
       if (serverInfo != null) {
          String esxDumpCollectorConfigUrl = serverInfo.getUrl();
          esxDumpCollectorConfigUrl = esxDumpCollectorConfigUrl.replace("extension.xml", "");
          try {
             URL propertyUrl = new URL(esxDumpCollectorConfigUrl);
             // Both nulls mean no thumbprint and no session key are sent, unlike the AutoDeploy
             // requests.
             String propertiesInfo = Util.executeRequest(propertyUrl, null, null);
             ESXiDumpCollectorConfiguration esxiDumpCollectionConfig = parseESXiDumpCollectorConfiguration(propertiesInfo);
             return esxiDumpCollectionConfig;
          } catch (MalformedURLException e) {
             _logger.error(e);
          }
       } else {
          _logger.error("Missing com.vmware.vim.viClientScripts serverInfo in ESXiDumpCollector extension for server " + serverGuid);
       }
       return null;
    }

    /**
     * Checks if esxi dump collector is installed
     * @return true if esxi dump collector is installed, false otherwise
     */
    @type("Folder")
    public Boolean getEsxiDumpCollectorExtensionInstalled(ManagedObjectReference folderRef) {
      String serverGuid = folderRef.getServerGuid();
      return Util.isExtensionInstalled(serverGuid, "com.vmware.netdump");
    }

    private ESXiDumpCollectorConfiguration parseESXiDumpCollectorConfiguration(String propertiesInfo) {
       ESXiDumpCollectorConfiguration esxiDumpCollectorConfig = new ESXiDumpCollectorConfiguration();
       Document doc = XMLUtil.parseXml(propertiesInfo);
       // A response that does not parse yields null, not an empty configuration.
       if (doc == null) {
          return null;
       }
       NodeList prdNodes = doc.getDocumentElement().getChildNodes();
       List<KeyValue> keyValueList = new ArrayList<KeyValue>();
       int numberOfNodes = prdNodes.getLength();
       for (int i = 0; i < numberOfNodes; i++) {
          Node node = prdNodes.item(i);
          // Only element children named "property" count; text nodes and other elements are
          // skipped.
          if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("property")) {
             String name = XMLUtil.getChildTagValue(node, "name");
             String value = XMLUtil.getChildTagValue(node, "value");
             KeyValue keyValue = new KeyValue();
             keyValue.key = name;
             keyValue.value = value;
             keyValueList.add(keyValue);
          }
       }
       // Settings keep document order; with no property elements the array is empty rather than
       // null.
       esxiDumpCollectorConfig.settings = keyValueList.toArray(new KeyValue[keyValueList.size()]);
       return esxiDumpCollectorConfig;
    }
}
