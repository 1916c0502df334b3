/*
 * Parses network group properties: enabled state codes are mapped through message keys under the
 * bare label, network addresses are reformatted as MAC addresses, and everything else is shown as
 * raw text. Units stay empty, inherited from the default factory.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Parser for the SensorDetails for the Network group components
 */
class NetworkSensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String NETWORK_LABEL_PREFIX = "network";

   NetworkSensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      final String propertyLabel = getPropertyLabel();
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);
      final String rawValue = super.parseValue();

      final String parsedValue;
      switch (property) {
         case ENABLED_STATE:
            // The bare enabled-state label is the prefix, not network_<class>_<property>.
            final String prefix = SensorConstants.Details.ENABLED_STATE.getLabel();
            parsedValue = valueParser.parseKeyValue(prefix, rawValue);
            break;
         case NETWORK_ADDRESS:
            // The raw text of the address property is handed whole to the MAC address parser.
            parsedValue = valueParser.parseMacAddresses(rawValue);
            break;
         default:
            parsedValue = rawValue;
            break;
      }
      return parsedValue;
   }

   @Override
   protected String getTypePrefix() {
      return NETWORK_LABEL_PREFIX;
   }
}
