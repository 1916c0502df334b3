/*
 * Parses threshold properties of numeric sensors in the "other" group. A threshold value is scaled
 * by the unit modifier found among its sibling nodes. Its unit text comes from the base units
 * sibling, looked up as the message "baseunits_<id>". Both sibling reads walk the parent's
 * children and take the first element whose name matches, so the property node and these siblings
 * must share one parent. Properties other than the six thresholds are shown raw with no unit.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types.SensorConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for the SensorDetails for the 'Other' group components
 */
class NumericSensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String NUMERIC_SENSOR_LABEL = "other";

   NumericSensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      final String propertyLabel = getPropertyLabel();
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);
      final String rawValue = super.parseValue();

      final String parsedValue;
      switch (property) {
         // All six fatal, critical and non-critical thresholds, lower and upper, share the same
         // scaling path.
         case LOWER_THRESHOLD_FATAL:
         case UPPER_THRESHOLD_FATAL:
         case LOWER_THRESHOLD_CRITICAL:
         case UPPER_THRESHOLD_CRITICAL:
         case LOWER_THRESHOLD_NON_CRITICAL:
         case UPPER_THRESHOLD_NON_CRITICAL:
            parsedValue = parseValueByType(rawValue);
            break;
         default:
            parsedValue = rawValue;
            break;
      }

      return parsedValue;

   }

   private String parseValueByType(final String rawValue) {
      // The modifier is read fresh from the siblings on every call, not cached.
      final String modifier = getModifier();

      // The raw text and the modifier string are passed together; the parser applies the scaling.
      return valueParser.parseValueWithModifier(rawValue, modifier);
   }

   private String getModifier() {
      // Siblings are found through the parent, so the list also includes this node itself.
      final NodeList childNodes = node.getParentNode().getChildNodes();
      // Defaults to "0", no scaling, when the parent has no unit modifier child.
      String modifier = "0";
      // Find the first existing modifier:
      for (int i = 0; i < childNodes.getLength(); i++) {
         final Node item = childNodes.item(i);
         final String itemName = item.getNodeName();
         // Sibling names are compared with the value of the enum entry, not its label.
         if (SensorConstants.Details.UNIT_MODIFIER.getValue().equals(itemName)) {
            // The first matching sibling wins; any later duplicates are ignored.
            modifier = item.getTextContent();
            break;
         }
      }
      return modifier;
   }

   @Override
   protected String parseUnitKey() {

      // Unlike the other unit hooks, this one does not read the raw text; the unit depends only on
      // the sibling base units element.
      final String propertyLabel = getPropertyLabel();
      final SensorConstants.Details property = SensorConstants.Details.findByLabel(propertyLabel);

      final String baseUnit;
      switch (property) {
         case LOWER_THRESHOLD_FATAL:
         case UPPER_THRESHOLD_FATAL:
         case LOWER_THRESHOLD_CRITICAL:
         case UPPER_THRESHOLD_CRITICAL:
         case LOWER_THRESHOLD_NON_CRITICAL:
         case UPPER_THRESHOLD_NON_CRITICAL:
            // The base units id comes from the sibling element and is then turned into display
            // text.
            final String unitId = getBaseUnit();
            baseUnit = getBaseUnit(unitId);
            break;

         default:
            baseUnit = SensorUnit.NO_UNIT.getUnitLabel();
            break;
      }

      return baseUnit;
   }

   private String getBaseUnit() {
      final NodeList childNodes = node.getParentNode().getChildNodes();
      // Defaults to "1" when the parent has no base units child, so the "baseunits_1" message is
      // used.
      String unit = "1";
      // Find the first existing base unit:
      for (int i = 0; i < childNodes.getLength(); i++) {
         final Node item = childNodes.item(i);
         final String itemName = item.getNodeName();
         if (SensorConstants.Details.BASE_UNITS.getValue().equals(itemName)) {
            unit = item.getTextContent();
            break;
         }
      }
      return unit;
   }

   private String getBaseUnit(final String index) {
      // An id of "7" yields the key "baseunits_7"; the id text is used exactly as read, without
      // trimming.
      final String fullKey = "baseunits" + "_" + index;
      return CimMessageReader.getName(fullKey);
   }

   @Override
   protected String getTypePrefix() {
      return NUMERIC_SENSOR_LABEL;
   }
}
