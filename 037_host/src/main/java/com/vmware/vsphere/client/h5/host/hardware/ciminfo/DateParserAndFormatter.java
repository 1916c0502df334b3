package com.vmware.vsphere.client.h5.host.hardware.ciminfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parser and formatter for raw timestamps.
 */
public class DateParserAndFormatter {

   private static final Log logger = LogFactory.getLog(DateParserAndFormatter.class);
   private static final String INPUT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
   /**
    * hh is the 12-hour clock and aa the AM/PM marker, so the hour must be read together with the
    * marker.
    */
   private static final String OUTPUT_DATE_FORMAT = "MM/dd/yyyy hh:mm aa";

   private final String rawTimestamp;

   /**
    * Constructor for timestamp to be formatted.
    * @param rawTimestamp The string timestamp which needs to be formatted.
    */
   public DateParserAndFormatter(String rawTimestamp) {
      this.rawTimestamp = rawTimestamp;
   }

   /**
    * Formatter for timestamp.
    * @return formatted timestamp
    */
   public String parseAndFormat() {
      Date parsedDate = parseRawTimestamp(rawTimestamp);
      String formattedTime = formatTimestamp(parsedDate);
      // Input that does not match INPUT_DATE_FORMAT is returned unchanged rather than dropped.
      return formattedTime != null ? formattedTime : rawTimestamp;
   }

   /**
    * Simple time parser.
    * @return date as millis
    */
   public Long getTimestamp() {
      Date parsedDate = parseRawTimestamp(rawTimestamp);
      if (parsedDate == null) {
         // Null means the raw timestamp could not be parsed.
         return null;
      }
      return parsedDate.getTime();
   }

   /**
    * Format raw timestamp into Date.
    * @param rawTimestamp
    * @return parsed raw timestamp
    */
   private Date parseRawTimestamp(String rawTimestamp) {
      // A new SimpleDateFormat is built on each call because the class is not thread-safe. The
      // time is read in the JVM default time zone, and any text after the seconds is not parsed.
      SimpleDateFormat inputFormat = new SimpleDateFormat(INPUT_DATE_FORMAT);
      Date parsedDate = null;
      try {
         parsedDate = inputFormat.parse(rawTimestamp);
      } catch (ParseException e) {
         // exception is ignored, parsedDate will hold null value
      }
      return parsedDate;
   }

   /**
    * Format parsed timestamp to output format.
    * @param parsedDate
    * @return formatted Timestamp
    */
   private String formatTimestamp(Date parsedDate) {
      SimpleDateFormat outputFormat = new SimpleDateFormat(OUTPUT_DATE_FORMAT);
      return parsedDate != null ? outputFormat.format(parsedDate) : null;
   }
}
