/*
 * For a Folder, reads the configuration of the "com.vmware.syslog" extension on the folder's
 * server. The public getter removes "extension.xml" from the registered URL, fetches that location
 * with neither thumbprint nor session key, and hands the XML to the parser. The parser sorts the
 * root's element children into three arrays: plain properties, listening ports (both as name/value
 * pairs) and per-host log details. A missing server info or a malformed URL is logged and returns
 * null; a response that does not parse also returns null.
 */
package com.vmware.vsphere.client.vcaddons.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vsphere.client.vcaddons.model.HostLogInfo;
import com.vmware.vsphere.client.vcaddons.model.SysLogCollectorConfiguration;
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

public class SysLogCollectorPropertyProviderImpl implements PropertyProviderBean {
    private static final Log _logger =
         LogFactory.getLog(SysLogCollectorPropertyProviderImpl.class);

    /**
     * Returns the SysLogCollectorConfiguration corresponding to the extension info
     * registered on the given folder
     */
    @type("Folder")
    public SysLogCollectorConfiguration getSysLogCollectorConfiguration(ManagedObjectReference folderRef) {
       // Declared before the try so that the block can assign it and the request after it can use
       // it.
       URL propertyUrl = null;
       String sysLogConfigUrl = null;
       String serverGuid = folderRef.getServerGuid();
       Extension.ServerInfo serverInfo = Util.getServerInfo(serverGuid, "com.vmware.syslog");
       if (serverInfo != null) {
          sysLogConfigUrl = serverInfo.getUrl();
          sysLogConfigUrl = sysLogConfigUrl.replace("extension.xml", "");
       } else {
          _logger.error("Missing com.vmware.vim.viClientScripts serverInfo in SysLogCollector extension for server " + serverGuid);
          return null;
       }

       try {
          propertyUrl = new URL(sysLogConfigUrl);
       } catch (MalformedURLException e) {
          _logger.error(e);
          return null;
       }
       // This call sits outside any try, so an exception from the request or parsing reaches the
       // caller instead of becoming null.
       String propertiesInfo = Util.executeRequest(propertyUrl, null, null);
       SysLogCollectorConfiguration syslogConfig = parseSysLogCollectorConfiguration(propertiesInfo);
       return syslogConfig;
    }

    /**
     * Checks if sys log collector is installed
     * @return true if sys log collector is installed, false otherwise
     */
    @type("Folder")
    public Boolean getSysLogCollectorExtensionInstalled(ManagedObjectReference folderRef) {
       String serverGuid = folderRef.getServerGuid();
       return Util.isExtensionInstalled(serverGuid, "com.vmware.syslog");
    }

    private SysLogCollectorConfiguration parseSysLogCollectorConfiguration(String propertiesInfo) {
       SysLogCollectorConfiguration syslogConfig = new SysLogCollectorConfiguration();
       Document doc = XMLUtil.parseXml(propertiesInfo);
       // A response that does not parse yields null; the configuration built above is dropped.
       if (doc == null) {
          return null;
       }
       NodeList prdNodes = doc.getDocumentElement().getChildNodes();
       List<KeyValue> propertyKeyValueList = new ArrayList<KeyValue>();
       List<KeyValue> listeningPortsKeyValueList = new ArrayList<KeyValue>();
       List<HostLogInfo> hostLogInfoList = new ArrayList<HostLogInfo>();
       int numberOfNodes = prdNodes.getLength();
       for (int i = 0; i < numberOfNodes; i++) {
          Node node = prdNodes.item(i);
          // Each element child matches at most one branch of this chain; elements with other names
          // are ignored.
          if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("property")) {
             String name = XMLUtil.getChildTagValue(node, "name");
             String value = XMLUtil.getChildTagValue(node, "value");
             KeyValue keyValue = new KeyValue();
             keyValue.key = name;
             keyValue.value = value;
             propertyKeyValueList.add(keyValue);
          } else if (node.getNodeType() == Node.ELEMENT_NODE
                && node.getNodeName().equals("listeningonport")) {
             // Ports from every "listeningonport" element collect into one list, each "port"
             // giving its name and value as a pair.
             List<Element> portNodes = XMLUtil.getChildTags(node, "port");
             int numPortNodes = portNodes.size();
             for (int j = 0; j < numPortNodes; j++) {
                Node portNode = portNodes.get(j);
                String name = XMLUtil.getChildTagValue(portNode, "name");
                String value = XMLUtil.getChildTagValue(portNode, "value");
                KeyValue keyValue = new KeyValue();
                keyValue.key = name;
                keyValue.value = value;
                listeningPortsKeyValueList.add(keyValue);
             }
          } else if (node.getNodeType() == Node.ELEMENT_NODE
                && node.getNodeName().equals("hostlogs")) {
             // Each "hostlog" maps host to hostAddress and keeps loglocation and logsize as plain
             // strings, unparsed.
             List<Element> hostLogNodes = XMLUtil.getChildTags(node, "hostlog");
             int numLogNodes = hostLogNodes.size();
             for (int j = 0; j < numLogNodes; j++) {
                Node hostlogNode = hostLogNodes.get(j);
                String name = XMLUtil.getChildTagValue(hostlogNode, "host");
                String loglocation = XMLUtil.getChildTagValue(hostlogNode, "loglocation");
                String logsize = XMLUtil.getChildTagValue(hostlogNode, "logsize");
                HostLogInfo hostLogInfo = new HostLogInfo();
                hostLogInfo.hostAddress = name;
                hostLogInfo.logLocation = loglocation;
                hostLogInfo.logSize = logsize;
                hostLogInfoList.add(hostLogInfo);
             }
          }
       }
       // Each of the three arrays keeps document order and is empty, not null, when nothing of its
       // kind was found.
       syslogConfig.propertyList = propertyKeyValueList.toArray(new KeyValue[propertyKeyValueList.size()]);
       syslogConfig.listeningPorts = listeningPortsKeyValueList.toArray(new KeyValue[listeningPortsKeyValueList.size()]);
       syslogConfig.hostLoggingInfoList = hostLogInfoList.toArray(new HostLogInfo[hostLogInfoList.size()]);
       return syslogConfig;
    }
}
