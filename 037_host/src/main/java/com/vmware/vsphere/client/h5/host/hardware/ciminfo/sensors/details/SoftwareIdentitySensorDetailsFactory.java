/*
 * Formats detail values of software identity sensors on top of DefaultSensorDetailsFactory, with
 * "software" as the type prefix. The property label is mapped to a Details constant. Release and
 * install dates are reformatted by DateParserAndFormatter, and every other detail keeps the raw
 * value returned by the base class.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.DateParserAndFormatter;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;

/**
 * Factory for software identity sensors detail.
 */
class SoftwareIdentitySensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String SOFTWARE_IDENTITY_LABEL = "software"; //$NON-NLS-1$

   SoftwareIdentitySensorDetailsFactory(Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      String propertyLabel = getPropertyLabel();
      SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);

      String rawValue = super.parseValue();
      String parsedValue;
      switch (property) {
         case RELEASE_DATE:
         case INSTALL_DATE:
            // Both date details share this branch, so they get identical formatting.
            parsedValue = new DateParserAndFormatter(rawValue).parseAndFormat();
            break;
         default:
            parsedValue = rawValue;
      }

      return parsedValue;
   }

   @Override
   protected String getTypePrefix() {
      return SOFTWARE_IDENTITY_LABEL;
   }
}
