/*
 * Parses properties of memory and memory slot sensors. Status, form factor and memory type codes
 * are mapped through message keys, capacity and speed values are scaled, and parseUnitKey picks a
 * matching unit. Both hooks classify the property by its lowercased node name and read the same
 * raw text.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Parser for the SensorDetails for the Memory group and Memory slot components
 */
class MemorySensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String MEMORY_LABEL = "memory";

   MemorySensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      final String propertyLabel = getPropertyLabel();
      // The lowercased node name picks the enum entry that drives the switch below.
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);
      // The unscaled text of the node, as the default factory reads it.
      final String rawValue = super.parseValue();

      final String parsedValue;
      switch (property) {
         case OPERATIONAL_STATUS:
            // Operational status uses its bare label as the lookup prefix, not the memory-specific
            // full key, so the same status keys serve the processor group too.
            final String propertyPrefix = SensorConstants.Details.OPERATIONAL_STATUS.getLabel();
            parsedValue = valueParser.parseKeyValue(propertyPrefix, rawValue);
            break;
         case CAPACITY:
            parsedValue = valueParser.parseCapacity(rawValue);
            break;
         case MAX_MEMORY_SPEED:
         case SPEED:
         case MEMORY_SPEED:
            parsedValue = valueParser.parseClockSpeed(rawValue);
            break;
         case FORM_FACTOR:
         case MEMORY_TYPE:
            // Form factor and memory type codes are looked up under the full key
            // memory_<class>_<property>.
            final String formFactorPrefix = parseFullLabelKey();
            parsedValue = valueParser.parseKeyValue(formFactorPrefix, rawValue);
            break;
         default:
            parsedValue = rawValue;
            break;
      }

      return parsedValue;
   }

   @Override
   protected String parseUnitKey() {
      final String propertyLabel = getPropertyLabel();
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);
      // The unit is chosen from the same raw text that parseValue scales, so the scaled number and
      // its unit stay in step; changing one switch without the other splits them.
      final String rawValue = super.parseValue();

      final SensorUnit unit;
      switch (property) {
         case CAPACITY:
            unit = unitParser.getMemoryUnit(rawValue);
            break;
         case MAX_MEMORY_SPEED:
         case SPEED:
         case MEMORY_SPEED:
            unit = unitParser.getClockSpeedUnit(rawValue);
            break;
         default:
            // Every other property is shown with no unit.
            unit = SensorUnit.NO_UNIT;
            break;
      }
      return unit.getUnitLabel();
   }

   @Override
   protected String getTypePrefix() {
      return MEMORY_LABEL;
   }

}
