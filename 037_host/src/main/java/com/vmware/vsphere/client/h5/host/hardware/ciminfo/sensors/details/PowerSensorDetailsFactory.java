/*
 * Parses properties of power and discrete sensors. Total output power of exactly "0" is mapped
 * through a message key, every other value is shown as raw text, and the unit stays empty.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Parser for the SensorDetails for the Power group components
 */
class PowerSensorDetailsFactory extends DefaultSensorDetailsFactory {

   private final static String POWER_PREFIX = "power";

   PowerSensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      final String propertyLabel = getPropertyLabel();
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);
      final String rawValue = super.parseValue();

      final String parsedValue;
      switch (property) {
         case TOTAL_OUTPUT_POWER:
            // Only total output power gets special handling; every other power property falls
            // through to the raw text.
            parsedValue = parseTotalOutputPower(rawValue);
            break;
         default:
            parsedValue = rawValue;
            break;
      }
      return parsedValue;
   }

   private String parseTotalOutputPower(final String rawValue) {
      final String parsedValue;
      // The match is an exact string compare, so "00" or " 0" stays raw and only "0" is looked up.
      if ("0".equals(rawValue)) {
         // The key here is the full power_<class>_<property> key built by the base class.
         final String prefix = parseFullLabelKey();
         parsedValue = valueParser.parseKeyValue(prefix, rawValue);
      } else {
         parsedValue = rawValue;
      }
      return parsedValue;
   }

   @Override
   protected String getTypePrefix() {
      return POWER_PREFIX;
   }

}
