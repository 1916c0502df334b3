package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;
import com.vmware.vise.metadata.QuantityTypes;
import com.vmware.vise.metadata.Units;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.ValidationUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for data format operations.
 */
public final class DataFormatUtil {

   private static Log _log = LogFactory.getLog(DataFormatUtil.class);

   // precision of the formatted value
   private static final int PRECISION = 2;

   /**
    * The unit label is always appended for data size, frequency and bit rate values.
    */
   private static final boolean IS_UNIT_LABEL_INCLUDED = true;


   /**
    * Constructs internationalized message formatted into specified display form:
    * <p> <b> NOTE:</b>
    * 1) In order to format value corectly the unit measurement must have its type assigned.
    * 2) The DISPLAY FORM is not valid for formatting value:
    * a) especially for DATE, TIME or TIME_SPAN unit type when different multiplier is defined for both units
    * b) must be of the same unit type as the value unit
    * <p>
    *
    * @param propertyValue data property value
    * @param valueUnit The corresponding value in this units
    * @param displayForm The altered measurement display value within the specified units
    * @return internationalized value with appended unit type
    */
   public static String formatValueWithUnit(Object propertyValue, Units valueUnit,
         Units displayForm) {

      ValidationUtil.paramsNotNull(propertyValue, valueUnit, displayForm);

      QuantityTypes valueUnitType = valueUnit.getType();
      QuantityTypes displayUnitType = displayForm.getType();

      // Mismatched quantity types return the raw toString form, unless the display type is ANY,
      // which accepts any value type.
      if ((valueUnitType != displayUnitType) && !QuantityTypes.ANY.equals(displayUnitType)) {
         // display form is of a different quantity type
         return propertyValue.toString();
      }

      // Any formatting failure is logged and falls back to toString. An example is the
      // ClassCastException thrown when a numeric unit type gets a value that is not a Number.
      try {
         String formattedValue =
               formatValueByUnitType(propertyValue, valueUnit, displayForm);
         return formattedValue;
      } catch (Exception e) {
         _log.error("Data formatting operation failed", e);
      }

      return propertyValue.toString();
   }


   /**
    * Constructs enumeration value into specified display form. Each value in can be associated with specific
    * static name. If the static name is not found , returns the value string representation.
    * <p>
    *
    * @param propertyValue data property value
    * @param staticValueSpace The data property valid static values
    * @return internationalized enumeration value of the property value
    */
   public static String formatValueWithStaticValueSpace(Object propertyValue, XSFacet[] staticValueSpace) {

      ValidationUtil.paramsNotNull(propertyValue, staticValueSpace);

      // An empty value space always yields the raw string.
      if (staticValueSpace.length == 0) {
         return propertyValue.toString();
      }
      for (XSFacet staticValue : staticValueSpace) {
         // Only ENUMERATION facets are checked, and their value must be a NameValuePair. The match
         // is case-insensitive on string forms, so "on" matches "ON". The first match wins.
         if (XSFacetType.ENUMERATION.equals(staticValue.type)) {
            NameValuePair nameValuePair = (NameValuePair) staticValue.value;
            if (propertyValue.toString().equalsIgnoreCase(nameValuePair.value.toString())) {
               String formattedValue = nameValuePair.name.toString();
               return formattedValue;
            }
         }
      }
      return propertyValue.toString();
   }


   /**
    * Formats the specified value by the corresponding unit type or its space base amount.
    */
   private static String formatValueByUnitType(Object value, Units valueUnit, Units displayForm) {

      ValidationUtil.paramsNotNull(value, valueUnit, displayForm);

      // Both base multipliers go to FormatUtil, which uses them to convert between the value unit
      // and the display unit.
      long valueUnitAmount = valueUnit.getBaseMultiplier();
      long displayUnitAmount = displayForm.getBaseMultiplier();

      String formattedValue = null;

      switch (valueUnit.getType()) {
         // A DATE display shows the date only and a TIME display shows the time only. Any other
         // display form shows both date and time.
         case DATE:
            if (Units.DATE.equals(displayForm)) {
               formattedValue = FormatUtil.getDateFormatted(value);
            } else if (Units.TIME.equals(displayForm)) {
               formattedValue = FormatUtil.getTimeFormatted(value);
            } else {
               formattedValue = FormatUtil.getDateTimeFormatted(value);
            }
            break;
         case TIME_SPAN:
            // A time span is reformatted only for AUTO display. Every other display form returns
            // the raw value.
            if (Units.AUTO.equals(displayForm)) {
               formattedValue = FormatUtil.getTimeSpanFormattedToClosestUnit(
                     (Number) value, valueUnitAmount);
            } else {
               formattedValue = value.toString();
            }
            break;
         case DATA_SIZE:
            formattedValue = FormatUtil.getDataSizeFormatted((Number) value, PRECISION,
                  valueUnitAmount, displayUnitAmount, IS_UNIT_LABEL_INCLUDED);
            break;
         case FREQUENCY:
            formattedValue = FormatUtil.getFrequencyFormatted((Number) value, PRECISION,
                  valueUnitAmount, displayUnitAmount, IS_UNIT_LABEL_INCLUDED);
            break;
         case BIT_RATE:
            formattedValue = FormatUtil.getBitRateFormatted((Number) value, PRECISION,
                  valueUnitAmount, displayUnitAmount, IS_UNIT_LABEL_INCLUDED);
            break;
         // Quantity types without a formatter return the raw string.
         default:
            formattedValue = value.toString();
            break;
      }

      return formattedValue;
   }
}
