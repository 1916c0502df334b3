/*
 * Turns one DOM node, a single property of a sensor element, into a localized label and value
 * pair. parseDetails is a template method: the label key comes from the type prefix, class label
 * and property label joined by underscores and is resolved through CimMessageReader. The value
 * comes from parseValue and parseUnitKey, formatted with the "quantityFormat" message, or
 * "quantityFormatNone" when the value is empty. Subclasses supply the five abstract hooks, and
 * each instance builds its own value and unit parsers in the constructor.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SensorDetails;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * Base parser for the hardware sensors details if exist
 */
abstract class AbstractSensorDetailsFactory implements SensorDetailsFactory {

   /**
    * The property element being parsed; hooks in subclasses read its text, name and parent.
    */
   final protected Node node;

   /**
    * Each factory instance gets its own parser instances, created in the constructor.
    */
   final protected SensorValueParser valueParser;
   final protected SensorUnitParser unitParser;

   AbstractSensorDetailsFactory(final Node node) {
      this.node = node;

      this.valueParser = new SensorValueParser();
      this.unitParser = new SensorUnitParser();
   }

   /**
    * The Template method for parsing and returning formatted details.
    *
    * @return formatted Sensor details to show
    */
   @Override
   public SensorDetails parseDetails() {
      final String label = parseAndFormatLabel();
      // The label is computed before the value, though neither step depends on the other.
      final String value = parseAndFormatValue();

      return new SensorDetails(label, value);
   }

   private String parseAndFormatLabel() {
      final String labelKey = parseFullLabelKey();
      // Resolves the composed key through CimMessageReader, passing the bare property label as the
      // second argument.
      return CimMessageReader.getLabel(labelKey, getPropertyLabel());
   }

   private String parseAndFormatValue() {
      final String rawValue = parseValue();

      // The unit hooks return the already localized unit text, which goes straight into the
      // message arguments.
      final String valueUnit = parseUnitKey();
      return returnValidValueOrEmptyString(rawValue, valueUnit);
   }

   protected String parseFullLabelKey() {
      final String typePrefixLabel = getTypePrefix();
      final String classLabel = getClassLabel();
      final String propertyLabel = getPropertyLabel();

      return createFullLabelKey(typePrefixLabel, classLabel, propertyLabel);
   }

   abstract protected String getPropertyLabel();

   abstract protected String parseValue();

   abstract protected String parseUnitKey();

   abstract protected String getTypePrefix();

   abstract protected String getClassLabel();

   private String returnValidValueOrEmptyString(final String rawValue, final String valueUnit) {
      final String value;
      // isNotEmpty treats both null and "" as empty, so a missing value yields the
      // "quantityFormatNone" text instead of a formatted quantity.
      if (StringUtils.isNotEmpty(rawValue)) {
         // The raw value fills the first placeholder and the unit text fills the second.
         value = CimMessageReader.getMessage("quantityFormat",
               new String[] { rawValue, valueUnit });
      } else {
         value = CimMessageReader.getMessage("quantityFormatNone");
      }
      return value;
   }

   private String createFullLabelKey(
         final String typePrefixLabel,
         final String classLabel,
         final String propertyLabel) {
      final String fullLabel;
      // Current state is the one property whose key is its bare label, with no type prefix or
      // class label.
      if (SensorConstants.Details.CURRENT_STATE.getLabel().equals(propertyLabel)) {
         fullLabel = SensorConstants.Details.CURRENT_STATE.getLabel();
      } else {
         // For example prefix "memory", class "x" and property "capacity" give
         // "memory_x_capacity"; with an empty prefix the key starts with an underscore, as in
         // "_x_capacity".
         fullLabel = typePrefixLabel + "_" + classLabel + "_" + propertyLabel;
      }
      return fullLabel;
   }

}
