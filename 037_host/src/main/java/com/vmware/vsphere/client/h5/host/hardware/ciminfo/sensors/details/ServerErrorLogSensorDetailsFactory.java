/*
 * Formats detail values of server error log sensors on top of DefaultSensorDetailsFactory, with
 * "sel" as this type's prefix. The detail is identified from its lowercase property label.
 * Enabled-state and operational-status codes are translated to labels through
 * SensorValueParser.parseKeyValue, and any other detail keeps the raw value from the base class.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Factory for Server Error Log sensors detail.
 */
class ServerErrorLogSensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String SERVER_ERROR_LOG_LABEL = "sel"; //$NON-NLS-1$

   ServerErrorLogSensorDetailsFactory(Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      String propertyLabel = getPropertyLabel();
      // findByLabel returns DEFAULT rather than null for unknown labels, so those reach the
      // default branch; "enabledstate" resolves to ENABLED_STATE, the later of the two constants
      // that share that label.
      SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);

      String rawValue = super.parseValue();
      String parsedValue;
      switch (property) {
         case ENABLED_STATE:
            String formFactorPrefix = SensorConstants.Details.ENABLED_STATE.getLabel();
            // The key is the lowercase label followed by the code, so raw "2" is looked up as
            // "enabledstate_2" and "[2, 3]" as two keys joined with ", ".
            parsedValue = valueParser.parseKeyValue(formFactorPrefix, rawValue);
            break;
         case OPERATIONAL_STATUS:
            String prefix = SensorConstants.Details.OPERATIONAL_STATUS.getLabel();
            parsedValue = valueParser.parseKeyValue(prefix, rawValue);
            break;
         default:
            parsedValue = rawValue;
            break;
      }

      return parsedValue;
   }

   @Override
   protected String getTypePrefix() {
      return SERVER_ERROR_LOG_LABEL;
   }
}
