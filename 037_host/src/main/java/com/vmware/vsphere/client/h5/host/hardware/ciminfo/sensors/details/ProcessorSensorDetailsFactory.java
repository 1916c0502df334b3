/*
 * Parses processor and cache memory properties. Status and several coded properties are mapped
 * through message keys, and clock speeds are scaled with a matching unit. Data width gets a bits
 * unit, and anything else is shown raw. parseValue and parseUnitKey each classify the property
 * from the lowercased node name.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Parser for the SensorDetails for the Processor and CacheMemory group components
 */
class ProcessorSensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String PROCESSOR_LABEL = "processor";

   ProcessorSensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      final String propertyLabel = getPropertyLabel();
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);
      final String rawValue = super.parseValue();

      final String parsedValue;
      switch (property) {
         case OPERATIONAL_STATUS:
            // Operational status uses its bare label as the prefix, the same key the memory
            // factory uses.
            final String keyPrefix = SensorConstants.Details.OPERATIONAL_STATUS.getLabel();
            parsedValue = valueParser.parseKeyValue(keyPrefix, rawValue);
            break;
         case MAX_CLOCK_SPEED:
         case CURRENT_CLOCK_SPEED:
         case EXTERNAL_BUS_CLOCK_SPEED:
            // All three clock speed properties share the same scaling, and the unit switch below
            // lists the same three.
            parsedValue = valueParser.parseClockSpeed(rawValue);
            break;
         case CPU_STATUS:
         case FAMILY:
         case ASSOCIATIVITY:
         case READ_POLICY:
         case WRITE_POLICY:
         case CACHE_TYPE:
         case LEVEL:
            // These coded properties are looked up under processor_<class>_<property>.
            final String labelKey = parseFullLabelKey();
            parsedValue = valueParser.parseKeyValue(labelKey, rawValue);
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
      // Raw text, not the scaled value, decides the clock speed unit, so it must match what
      // parseClockSpeed scaled.
      final String rawValue = super.parseValue();

      final SensorUnit unit;
      switch (property) {
         case CURRENT_CLOCK_SPEED:
         case MAX_CLOCK_SPEED:
         case EXTERNAL_BUS_CLOCK_SPEED:
            unit = unitParser.getClockSpeedUnit(rawValue);
            break;
         case DATA_WIDTH:
            // Data width keeps its raw number and only gains a bits unit.
            unit = SensorUnit.BITS;
            break;
         default:
            unit = SensorUnit.NO_UNIT;
            break;
      }
      return unit.getUnitLabel();
   }

   @Override
   protected String getTypePrefix() {
      return PROCESSOR_LABEL;
   }
}
