/*
 * Formats detail values of battery sensors on top of DefaultSensorDetailsFactory, with "battery"
 * as the type prefix. Only the battery status is translated: its raw code is resolved to a label
 * through SensorValueParser.parseKeyValue, and all other details keep the raw value from the base
 * class.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Factory for VMWare battery sensors detail.
 */
class VmwareBatterySensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String VMWARE_BATTERY_LABEL = "battery"; //$NON-NLS-1$

   VmwareBatterySensorDetailsFactory(Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      String propertyLabel = getPropertyLabel();
      SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);

      String rawValue = super.parseValue();
      String parsedValue;
      switch (property) {
         case BATTERY_STATUS:
            // Unlike the fixed labels used for server error log codes, the key prefix here comes
            // from the inherited parseFullLabelKey.
            String keyPrefix = parseFullLabelKey();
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
      return VMWARE_BATTERY_LABEL;
   }
}
