// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import com.vmware.vapi.data.ConstraintValidationException;

/** Converts date-times to and from their text form, ISO-8601 in UTC with milliseconds. */
public class DateTimeConverter {
   private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
         .withZone(ZoneOffset.UTC);

   public String toStringValue(Calendar calendar) {
      return FORMAT.format(calendar.toInstant());
   }

   public Calendar fromStringValue(String value) {
      if (value == null) {
         throw new ConstraintValidationException("No date-time given");
      }
      try {
         return GregorianCalendar.from(ZonedDateTime.ofInstant(Instant.parse(value), ZoneOffset.UTC));
      } catch (DateTimeParseException e) {
         throw new ConstraintValidationException("Not a date-time: " + value);
      }
   }
}
