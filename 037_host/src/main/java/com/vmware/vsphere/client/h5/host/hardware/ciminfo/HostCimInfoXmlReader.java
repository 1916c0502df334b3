package com.vmware.vsphere.client.h5.host.hardware.ciminfo;

import com.vmware.identity.token.impl.SecureXmlParserFactory;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.HealthStatus;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.HostCimData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.Sensor;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SensorGroup;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SystemEventData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parser class for CIM Info XML document.
 */
public class HostCimInfoXmlReader {

   private static final Log logger = LogFactory.getLog(HostCimInfoXmlReader.class);

   /**
    * Every group under a host element that has a moid becomes a sensor group, except SystemBoard,
    * SELRecords and BIOS. SELRecords is read separately as the event log.
    */
   private static final String GROUP_NAME_SYSTEM_SENSORS_EXPRESSION =
            "//host[@moid]/group[@name!=\"SystemBoard\" and @name!=\"SELRecords\" and @name!=\"BIOS\"]";

   private static final String GROUP_NAME_SEL_RECORDS_EXPRESSION = "//host[@moid]/group[@name=\"SELRecords\"]/*";

   private static final String MEMORY = "memory";

   /** The xml which contains host CIM data. */
   private String xml;

   /** JDK's xpath used for parsing the xml. */
   private XPath xpath;

   /** XML document containing all CIM data for a given host. */
   private Document document;

   /** Sensor factory used to create sensors. */
   private SensorFactory sensorFactory;

   /** Object to be returned, containing all system event log records and sensors. */
   private HostCimData hostCimData;

   /** Factory class for creating system event log records. */
   private ServiceEventLogFactory serviceEventLogFactory;

   /**
    * Constructor.
    * @param xml
    * @param sensorFactory
    * @param serviceEventLogFactory
    */
   public HostCimInfoXmlReader(String xml, SensorFactory sensorFactory,
         ServiceEventLogFactory serviceEventLogFactory) {
      this.xml = xml;
      this.sensorFactory = sensorFactory;
      this.serviceEventLogFactory = serviceEventLogFactory;
   }

   /**
    * Parsing method which parses all CIM Info xml data into {@link HostCimData}.
    * @return {@link HostCimData}
    */
   public HostCimData parse() {
      // A new HostCimData is created on each call, so counters and lists never carry over between
      // calls.
      hostCimData = new HostCimData();
      try {
         // If the document cannot be built, the error is logged and the returned object has
         // neither list filled in.
         initializeXmlDocumentAndXpath();
         // Sensors and event log records fail independently, since each method catches its own
         // errors. One list can be filled while the other is empty.
         hostCimData.sensors = getSensorsData();
         hostCimData.systemEventLog = getSystemEventLogData();
      } catch (Exception e) {
         logger.error("Error parsing XML document", e);
      }
      return hostCimData;
   }

   /**
    * Initialize {@link HostCimInfoXmlReader#document} and {@link HostCimInfoXmlReader#xpath}
    * @throws ParserConfigurationException
    * @throws IOException
    * @throws SAXException
    */
   private void initializeXmlDocumentAndXpath() throws ParserConfigurationException, IOException, SAXException {
      SecureXmlParserFactory factory = new SecureXmlParserFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(new InputSource(new StringReader(xml)));
      xpath = XPathFactory.newInstance().newXPath();
   }

   /**
    * Fetches all sensor groups and their respective sensors.
    * @return List of {@link Sensor} objects.
    */
   private List<Sensor> getSensorsData() {
      List<Sensor> sensorsData = new ArrayList<>();
      try {
         NodeList groupNodes = (NodeList) xpath.evaluate(GROUP_NAME_SYSTEM_SENSORS_EXPRESSION,
               document, XPathConstants.NODESET);

         if (groupNodes != null && groupNodes.getLength() > 0) {
            for (int i = 0; i < groupNodes.getLength(); i++) {
               Node groupNode = groupNodes.item(i);
               // The group's id is its position in the flat list shared by groups and sensors. For
               // example, a first group with three sensors takes id 0, its sensors take 1 to 3,
               // and the next group takes 4.
               SensorGroup group = sensorFactory.createSensorGroup(groupNode, sensorsData.size());
               sensorsData.add(group);
               // Sensors are appended right after their group, so the list reads group, then that
               // group's sensors.
               addSensors(groupNode.getChildNodes(), group, sensorsData);

               // Totals are read only after addSensors has passed every kept sensor to
               // group.updateStatus.
               hostCimData.sensorCounts.warnings += group.getWarningCount();
               hostCimData.sensorCounts.alerts += group.getAlertCount();
            }
         }
      } catch (Exception e) {
         logger.error("Can't get sensors data", e);
      }
      return sensorsData;
   }

   /**
    * Fetches all System Event Log records
    * @return List of {@link SystemEventData} objects.
    */
   private List<SystemEventData> getSystemEventLogData() {
      List<SystemEventData> systemEventLog = new ArrayList<>();
      try {
         NodeList nodes = (NodeList) xpath.evaluate(GROUP_NAME_SEL_RECORDS_EXPRESSION,
               document, XPathConstants.NODESET);
         if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
               systemEventLog.add(serviceEventLogFactory.createSystemEventData(nodes.item(i)));
            }
         }
      } catch (Exception e) {
         logger.error("Can't get system event log data", e);
      }
      return systemEventLog;
   }

   /**
    * Fetches all sensors from a group and adds to a specified sensors list.
    * @param childNodes
    * @param group
    * @param sensorsData
    */
   private void addSensors(NodeList childNodes, SensorGroup group, List<Sensor> sensorsData) {
      // Duplicate detection is limited to one group, because the map is rebuilt for each call.
      Map<String, Sensor> memorySensors = new HashMap<>();

      for (int i = 0; i < childNodes.getLength(); i++) {
         Node sensorNode = childNodes.item(i);
         // Text and comment nodes between sensor elements are skipped.
         if (sensorNode.getNodeType() == Node.ELEMENT_NODE) {
            // The id is taken from the current list size. A skipped memory slot adds nothing, so
            // the next sensor reuses that id and ids stay gapless.
            Sensor sensor = sensorFactory.createSensor(sensorNode, sensorsData.size(), group.sensorType, group.id);

            // A skipped slot does not touch the group status, any counter, or the alerts list.
            if (isPhysicalOmcMemorySlot(sensorNode.getNodeName(), sensor, memorySensors)) {
               continue;
            }

            group.updateStatus(sensor);
            sensorsData.add(sensor);
            hostCimData.sensorCounts.all++;

            HealthStatus sensorHealthStatus = sensor.healthStatus;
            if (!sensorHealthStatus.isNormal()) {
               // The copy is detached from its group for the flat alerts list, while the original
               // keeps its parentId. The assert runs only when assertions are enabled.
               Sensor alertAndWarningSensor = sensor.clone();
               assert alertAndWarningSensor != null;
               alertAndWarningSensor.parentId = null;
               hostCimData.alertsAndWarnings.add(alertAndWarningSensor);
            }
         }
      }
   }

   /**
    * Decides which memory sensors should be ignored.
    * Named sensors of the memory group that are of type physical memory are kept
    * and recorded in memorySensors by name.
    * Memory slot sensors whose name is already recorded in memorySensors
    * are ignored.
    * @param nodeName
    * @param sensor
    * @param memorySensors
    * @return true if the sensor is a memory slot with the name of an already seen
    *         physical memory sensor, false otherwise.
    */
   private boolean isPhysicalOmcMemorySlot(String nodeName, Sensor sensor,
         Map<String, Sensor> memorySensors) {
      // Order matters. A memory slot is dropped only if a physical memory sensor with the same
      // name appeared earlier in the group, so a slot listed before its physical memory is kept.
      if (MEMORY.equals(sensor.sensorType) &&
          StringUtils.isNotEmpty(sensor.name)) {
         if (SensorConstants.Types.PHYSICAL_MEMORY.getValue().equals(nodeName)) {
            memorySensors.put(sensor.name, sensor);
            return false;
         } else if (SensorConstants.Types.MEMORY_SLOT.getValue().equals(nodeName) && memorySensors.containsKey(sensor.name)) {
            return true;
         }
      }
      return false;
   }
}
