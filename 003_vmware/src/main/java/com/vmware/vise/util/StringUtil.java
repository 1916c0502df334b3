package com.vmware.vise.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtil {
   /** An empty string array, e.g. for Collection.toArray. */
   public static final String[] EMPTY_STRING_ARR = new String[0];

   private StringUtil() {
   }

   public static boolean isNullOrEmpty(String s) {
      return s == null || s.isEmpty();
   }

   public static boolean isNullOrWhitespace(String s) {
      return s == null || s.trim().isEmpty();
   }

   /**
    * @return the boolean the string spells ("true" in any case), the default when
    *       the string is null or blank
    */
   public static boolean parseBoolean(String s, boolean defaultValue) {
      return isNullOrWhitespace(s) ? defaultValue : Boolean.parseBoolean(s.trim());
   }

   /**
    * Splits the string at the last separator.
    *
    * @return the part before the separator and the part after it; the whole
    *       string and null when there is no separator
    */
   public static Pair<String, String> removeLastWord(String s, char separator) {
      int index = s.lastIndexOf(separator);
      if (index < 0) {
         return new Pair<String, String>(s, null);
      }
      return new Pair<String, String>(s.substring(0, index), s.substring(index + 1));
   }

   /**
    * Splits the string at each delimiter (a plain string, not a pattern) and
    * trims the parts.
    */
   public static String[] splitAndTrim(String s, String delimiter) {
      List<String> parts = new ArrayList<String>();
      int start = 0;
      int index;
      while ((index = s.indexOf(delimiter, start)) >= 0) {
         parts.add(s.substring(start, index).trim());
         start = index + delimiter.length();
      }
      parts.add(s.substring(start).trim());
      return parts.toArray(EMPTY_STRING_ARR);
   }

   /**
    * @return the base name when no existing name equals it, else the base name,
    *       the separator and the lowest index from 1 up that gives a name not
    *       taken, e.g. "Datastore 2"
    */
   public static String getIndexedString(Collection<String> existingNames, String baseName,
         String separator) {
      if (existingNames == null || !existingNames.contains(baseName)) {
         return baseName;
      }
      for (int i = 1;; i++) {
         String name = baseName + separator + i;
         if (!existingNames.contains(name)) {
            return name;
         }
      }
   }

   /**
    * @return the string values of the parts joined together
    */
   public static String appendStrings(Object... parts) {
      StringBuilder sb = new StringBuilder();
      for (Object part : parts) {
         sb.append(part);
      }
      return sb.toString();
   }
}
