/*
 * Chooses the details parser for a sensor property node by the sensor type of its parent element,
 * then returns it unparsed. The node passed in must be a property element whose parent is the
 * sensor element, since both the type lookup here and the parsers use that parent.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

public final class SensorDetailsTypeFactory {

   /**
    * Private constructor; the class only offers a static method.
    */
   private SensorDetailsTypeFactory() {
   }

   public static SensorDetailsFactory getDetailsFactory(final Node node) {
      final Node parentNode = node.getParentNode();
      // The type comes from the parent, so every property of one sensor element gets the same
      // parser class.
      final SensorConstants.Types type = SensorConstants.Types.getSensorTypeByNode(parentNode);

      final SensorDetailsFactory factory;

      switch (type) {
         // Memory and memory slot share one parser, as do processor and cache memory below.
         case MEMORY_SLOT:
         case MEMORY:
            factory = new MemorySensorDetailsFactory(node);
            break;
         case NETWORK:
            factory = new NetworkSensorDetailsFactory(node);
            break;
         case PCI_DEVICE:
            factory = new PciDeviceSensorDetailsFactory(node);
            break;
         case PROCESSOR:
         case CACHE_MEMORY:
            factory = new ProcessorSensorDetailsFactory(node);
            break;
         // Both BMC types map to the same "bmc" prefixed parser.
         case BASEBOARD_MANAGEMENT_CONTROLLER_SMX:
         case BASEBOARD_MANAGEMENT_CONTROLLER_OMC:
            factory = new BaseboardManagementControllerSensorDetailsFactory(node);
            break;
         case NUMERIC_SENSOR:
            factory = new NumericSensorDetailsFactory(node);
            break;
         case VMWARE_BATTERY:
            factory = new VmwareBatterySensorDetailsFactory(node);
            break;
         case SOFTWARE_IDENTITY:
            factory = new SoftwareIdentitySensorDetailsFactory(node);
            break;
         case SERVER_ERROR_LOG:
            factory = new ServerErrorLogSensorDetailsFactory(node);
            break;
         case POWER:
         // Discrete sensors are parsed with the power rules, so their label keys also start with
         // "power".
         case DISCRETE_SENSOR:
            factory = new PowerSensorDetailsFactory(node);
            break;
         default:
            // Any type not listed falls back to raw text, no unit and an empty prefix.
            factory = new DefaultSensorDetailsFactory(node);
            break;
      }

      return factory;
   }
}
