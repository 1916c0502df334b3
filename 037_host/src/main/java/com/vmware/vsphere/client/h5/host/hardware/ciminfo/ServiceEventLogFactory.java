/*
 * Turns one system event log record node into a SystemEventData, taking the id from the node's
 * "key" attribute, the message from its caption child and the time from its timestamp child.
 * HostCimInfoXmlReader calls it once per record node.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SystemEventData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory class for creating System Event Log.
 */
public class ServiceEventLogFactory {

   public SystemEventData createSystemEventData(Node node) {
      // Stays null when the node is null, so the caller gets null instead of a record.
      SystemEventData systemEventLogRecord = null;

      if (node != null) {
         String id = node.getAttributes().getNamedItem("key").getNodeValue();
         String eventMessage = "";
         // A record with no timestamp child keeps this empty string, which fails to parse, so its
         // timestamp ends up null.
         String rawTimestamp = "";
         NodeList childNodes = node.getChildNodes();
         if (childNodes != null && childNodes.getLength() > 0) {
            for (int i = 0; i < childNodes.getLength(); i++) {
               Node childNode = childNodes.item(i);
               SensorConstants.Details property = SensorConstants.Details.findByValue(childNode.getNodeName());
               // Other children are skipped, and if a caption or timestamp child repeats, the last
               // one wins.
               switch (property) {
               case LOG_RECORD_CAPTION:
                  eventMessage = childNode.getTextContent();
                  break;
               case LOG_RECORD_TIMESTAMP:
                  rawTimestamp = childNode.getTextContent();
                  break;
               default:
                  break;
               }
            }
         }
         // Stores epoch milliseconds, or null when the text does not match the
         // yyyy-MM-dd'T'HH:mm:ss input pattern.
         Long formattedTimestamp = new DateParserAndFormatter(rawTimestamp).getTimestamp();
         systemEventLogRecord = new SystemEventData(id, eventMessage, formattedTimestamp);
      }
      return systemEventLogRecord;
   }

}
