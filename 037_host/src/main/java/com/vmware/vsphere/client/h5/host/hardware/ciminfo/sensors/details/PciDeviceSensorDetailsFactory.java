/*
 * Parses PCI group and PCI slot properties. Vendor, device and subsystem ids go through the hex
 * formatter, capabilities codes are looked up under pci_<class>_capabilities, and all other values
 * are shown raw. There is no unit, as in the default factory.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Parser for the SensorDetails for PCI group and PCI slot components
 */
class PciDeviceSensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String PCI_LABEL_PREFIX = "pci";

   PciDeviceSensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      final String propertyLabel = getPropertyLabel();
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);
      final String rawValue = super.parseValue();

      final String parsedValue;
      switch (property) {
         // All four id properties share the same hexadecimal formatting.
         case VENDOR_ID:
         case PCI_DEVICE_ID:
         case SUBSYSTEM_VENDOR_ID:
         case SUBSYSTEM_ID:
            parsedValue = valueParser.parseHexadecimal(rawValue);
            break;
         case CAPABILITIES:
            // The full key, not the bare label, is the lookup prefix for capability codes.
            final String keyPrefix = parseFullLabelKey();
            parsedValue = valueParser.parseKeyValue(keyPrefix, rawValue);
            break;
         default:
            parsedValue = rawValue;
            break;
      }

      return parsedValue;
   }

   @Override
   protected String getTypePrefix() {
      return PCI_LABEL_PREFIX;
   }
}
