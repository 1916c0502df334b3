package com.vmware.vsphere.client.h5.host.hardware.ciminfo;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.impl.HostHardwareHealthUtil;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.Sensor;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SensorDetails;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SensorGroup;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details.SensorDetailsFactory;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details.SensorDetailsTypeFactory;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory class for creating sensors and groups.
 */
public class SensorFactory {

   private static final Log logger = LogFactory.getLog(SensorFactory.class);

   /**
    * Creates sensor groups.
    * @param groupNode
    * @param sensorGroupId
    * @return {@link SensorGroup}
    */
   public SensorGroup createSensorGroup(Node groupNode, int sensorGroupId) {
      // The cast requires an element node. The group XPath selects only elements.
      Element element = (Element) groupNode;

      // When the name attribute is absent, getAttribute returns an empty string, so the node name
      // is used instead.
      String name = element.getAttribute(SensorConstants.Details.NAME.getLabel());
      if (StringUtils.isEmpty(name)) {
         logger.warn("Missing group name for " + groupNode.getNodeName());
         name = groupNode.getNodeName();
      }

      SensorGroup sensorGroupNode = new SensorGroup();
      // A missing health state attribute comes back as an empty string, not null.
      String status = element.getAttribute(SensorConstants.Details.HEALTH_STATE.getValue());

      sensorGroupNode.id = Integer.toString(sensorGroupId);
      // The lowercased name serves as the type compared by memory deduplication and as the message
      // key suffix. For example, "Memory" becomes "memory" and is looked up as "group_memory".
      sensorGroupNode.sensorType = name.toLowerCase();
      sensorGroupNode.name = getGroupName(sensorGroupNode.sensorType);
      sensorGroupNode.setStatus(status);

      return sensorGroupNode;
   }

   /**
    * Creates a sensor with all its details.
    * @param node The sensor node.
    * @param sensorId Id of the sensor.
    * @param sensorType Type of the sensor.
    * @param parentId Id of the parent group.
    * @return {@link Sensor}
    */
   public Sensor createSensor(Node node, int sensorId, String sensorType, String parentId) {
      if (node == null) {
         throw new IllegalArgumentException();
      }

      Sensor sensor = new Sensor();
      String reading = null;
      String baseUnit = null;
      String rateUnit = null;
      // Defaults to "0", no scaling, when the sensor has no unit modifier child.
      String modifier = "0";
      boolean isNumericSensor = isNumericSensor(node);
      List<SensorDetails> details = new ArrayList<>();

      if (node.hasChildNodes()) {
         NodeList childNodes = node.getChildNodes();
         for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            String nodeName = childNode.getNodeName();
            if (nodeName != null) {
               SensorConstants.Details property = SensorConstants.Details.findByValue(nodeName);
               switch (property) {
               case NAME:
                  // ELEMENT_NAME always wins over NAME, whatever their order. NAME only fills a
                  // name that is still unset, while ELEMENT_NAME always overwrites it.
                  if (sensor.name == null) {
                     sensor.name = childNode.getTextContent();
                  }
                  break;
               case ELEMENT_NAME:
                  sensor.name = childNode.getTextContent();
                  break;
               case HEALTH_STATE:
                  sensor.setStatus(childNode.getTextContent());
                  break;
               case CURRENT_READING:
                  reading = childNode.getTextContent();
                  break;
               case BASE_UNITS:
                  baseUnit = HostHardwareHealthUtil.parseBaseUnitLabel(childNode.getTextContent());
                  break;
               case RATE_UNITS:
                  rateUnit = HostHardwareHealthUtil.parseRateUnitLabel(childNode.getTextContent());
                  break;
               case UNIT_MODIFIER:
                  modifier = childNode.getTextContent();
                  break;
               case WHITE_SPACE:
                  // do not treat white space as valid element
                  break;
               default:
                  // Any other child becomes a detail when the details factory yields one. Null
                  // results are dropped.
                  SensorDetails detail = parseDetails(childNode);
                  if (detail != null) {
                     details.add(detail);
                  }
                  break;
               }
            }
         }
      }

      sensor.id = Integer.toString(sensorId);
      sensor.parentId = parentId;
      sensor.sensorType = sensorType;
      // Units and modifier are applied only after all children are read, so their order relative
      // to the reading does not matter.
      sensor.reading = getSensorReading(reading, isNumericSensor, baseUnit, rateUnit, modifier);
      // details stays unset rather than holding an empty list when no detail was parsed.
      if (!details.isEmpty()) {
         sensor.details = details;
      }
      return sensor;
   }

   /**
    * Gets formatted reading from a sensor. If the sensor is not numeric then it returns
    * sensor's reading "as is".
    * @param value sensor reading value
    * @param isNumericSensor flag indicating whenever sensor is numeric
    * @param baseUnit sensor's base unit
    * @param rateUnit sensor's rate unit
    * @param modifier sensor's unit modifier
    * @return the sensor reading
    */
   private String getSensorReading(String value, boolean isNumericSensor, String baseUnit,
            String rateUnit, String modifier) {
      // A missing reading stays null. Readings of non-numeric sensors are returned without unit
      // conversion.
      if (value != null && isNumericSensor) {
         return HostHardwareHealthUtil.convertValue(value, baseUnit, rateUnit, modifier);
      }
      return value;
   }

   /**
    * Checks if provided node is for {@link SensorConstants.Types#NUMERIC_SENSOR}
    *
    * @param node
    *           Node to check
    * @return true if node is for {@link SensorConstants.Types#NUMERIC_SENSOR}, otherwise false
    */
   private boolean isNumericSensor(Node node) {
      return SensorConstants.Types.NUMERIC_SENSOR.getValue().equals(node.getNodeName());
   }

   /**
    * Parses the details of a node.
    * @param node
    * @return {@link SensorDetails}
    */
   private SensorDetails parseDetails(Node node) {
      SensorDetailsFactory detailsFactory = SensorDetailsTypeFactory.getDetailsFactory(node);
      SensorDetails sensorDetails = detailsFactory.parseDetails();
      return sensorDetails;
   }

   /**
    * Gets name of correlating group.
    * @param key
    * @return String
    */
   private String getGroupName(String key) {
      return CimMessageReader.getName("group_" + key);
   }

}
