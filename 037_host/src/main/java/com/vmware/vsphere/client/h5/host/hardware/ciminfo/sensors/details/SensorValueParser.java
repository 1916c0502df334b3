/*
 * Turns raw CIM property strings into display text. It scales byte counts and clock speeds,
 * resolves numeric codes to labels through CimMessageReader, formats hexadecimal ids, applies
 * power-of-ten unit modifiers and inserts colons into MAC addresses. Each public method works on
 * its own and returns its input unchanged when it is not numeric or not in the expected form.
 * Bracketed input such as "[2, 3]" is treated as a list: each element is handled separately and
 * the results are joined with ", ".
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Class for sensor values parsing.
 */
public class SensorValueParser {

   /**
    * Inserted after every second character of a MAC address by parseMacAddress.
    */
   private static final String SEPARATOR = ":"; //$NON-NLS-1$

   public String parseCapacity(String rawCapacityInBytes) {
      String parsedValue;
      if (NumberUtils.isNumber(rawCapacityInBytes)) {
         long capacity = Long.parseLong(rawCapacityInBytes);
         // Divides by 2^30 or 2^20 with integer division, so 1610612736 bytes gives "1"; values
         // under 2^20 come back as the raw string, and SensorUnitParser.getMemoryUnit picks the
         // matching unit.
         if (capacity >= 1073741824L) {
            parsedValue = String.valueOf(capacity / 1073741824L);
         } else if (capacity >= 1048576L) {
            parsedValue = String.valueOf(capacity / 1048576L);
         } else {
            parsedValue = rawCapacityInBytes;
         }
      } else {
         parsedValue = rawCapacityInBytes;
      }

      return parsedValue;
   }

   public String parseClockSpeed(String rawValueInMegahertz) {
      String parsedValue;
      if (NumberUtils.isNumber(rawValueInMegahertz)) {
         long clockSpeed = Long.parseLong(rawValueInMegahertz);
         // Integer division truncates, so "2400" gives "2", while "999" is returned as it is.
         if (clockSpeed >= 1000) {
            parsedValue = String.valueOf(clockSpeed / 1000);
         } else {
            parsedValue = rawValueInMegahertz;
         }
      } else {
         parsedValue = rawValueInMegahertz;
      }

      return parsedValue;
   }

   public String parseKeyValue(String keyPrefix, String keyIndex) {
      // get the full label key
      String result;

      // Returns null when either part is null or empty. An index list like "[1, 2]" has its
      // brackets stripped, is split on commas, and each part is looked up; otherwise the label
      // comes from CimMessageReader.getName of prefix plus "_" plus index, for example
      // "enabledstate_2".
      if (StringUtils.isNotEmpty(keyPrefix) && StringUtils.isNotEmpty(keyIndex)) {
         String fullKey;

         String trimmedKeyIndex = keyIndex.trim();
         if (isArray(trimmedKeyIndex)) {
            String strippedKeyIndex = trimmedKeyIndex.substring(1, trimmedKeyIndex.length() - 1);
            String[] indexes = strippedKeyIndex.split(","); //$NON-NLS-1$

            result = parseKeyValue(keyPrefix, indexes);
         } else {
            fullKey = keyPrefix + "_" + keyIndex; //$NON-NLS-1$

            // get the label
            result = CimMessageReader.getName(fullKey);
         }
      } else {
         result = null;
      }

      return result;
   }

   private String parseKeyValue(String keyPrefix, String[] keyIndexes) {
      String[] parsedValues = new String[keyIndexes.length];
      for (int i = 0; i < keyIndexes.length; i++) {
         parsedValues[i] = parseKeyValue(keyPrefix, keyIndexes[i].trim());
      }

      // StringUtils.join writes a null element, produced by an index that is empty after trimming,
      // as an empty string.
      return StringUtils.join(parsedValues, ", "); //$NON-NLS-1$
   }

   public String parseHexadecimal(String rawValue) {
      String parsedHex;

      if (NumberUtils.isNumber(rawValue)) {
         long hex = Long.parseLong(rawValue);
         // Uppercase hex padded to at least five digits, so "255" becomes "0x000FF".
         parsedHex = String.format("0x%05X", hex); //$NON-NLS-1$
      } else {
         parsedHex = rawValue;
      }

      return parsedHex;
   }

   public String parseValueWithModifier(String value, String modifier) {
      double parsedModifier = parseUnitModifier(modifier);
      String result;
      if (NumberUtils.isNumber(value)) {
         double doubleValue = Double.parseDouble(value);
         // The modifier is a power-of-ten exponent: value "1234" with modifier "-3" gives 1.234,
         // and a non-numeric modifier leaves the value unscaled.
         if (NumberUtils.isNumber(modifier)) {
            doubleValue *= Math.pow(10, parsedModifier);
         }

         DecimalFormat df = new DecimalFormat("#.#######"); //$NON-NLS-1$
         // Keeps at most seven fraction digits, drops trailing zeros and rounds half up, so
         // 0.12345676 gives "0.1234568".
         df.setRoundingMode(RoundingMode.HALF_UP);
         result = df.format(doubleValue);
      } else {
         result = value;
      }
      return result;
   }

   public String parseMacAddresses(String rawValue) {
      String parsedValue = null;

      // Null or empty input gives null; a bracketed list is formatted address by address and
      // joined with ", ".
      if (StringUtils.isNotEmpty(rawValue)) {
         String trimmedValue = rawValue.trim();
         if (isArray(trimmedValue)) {
            String strippedKeyIndex = trimmedValue.substring(1, trimmedValue.length() - 1);
            String[] macAddresses = strippedKeyIndex.split(","); //$NON-NLS-1$

            List<String> parsedAddresses = new ArrayList<String>();
            for (String macAddress : macAddresses) {
               String parsedMacAddress = parseMacAddress(macAddress);
               parsedAddresses.add(parsedMacAddress);
            }
            parsedValue = StringUtils.join(parsedAddresses, ", "); //$NON-NLS-1$
         } else {
            parsedValue = parseMacAddress(rawValue);
         }
      }

      return parsedValue;
   }

   private static double parseUnitModifier(String value) {
      return NumberUtils.isNumber(value) ? Double.parseDouble(value) : 1;
   }

   /**
    * Expects an already trimmed string and checks only its first and last characters.
    */
   private static boolean isArray(String trimmedKeyIndex) {
      return trimmedKeyIndex.startsWith("[") && trimmedKeyIndex //$NON-NLS-1$
            .endsWith("]"); //$NON-NLS-1$
   }

   private static String parseMacAddress(String rawValue) {
      // Adds the separator after every two characters and keeps the first 17, which drops the
      // trailing colon: "001122334455" becomes "00:11:22:33:44:55".
      return rawValue.trim().replaceAll("(.{2})", "$1" + SEPARATOR).substring(0, 17); //$NON-NLS-1$
   }
}
