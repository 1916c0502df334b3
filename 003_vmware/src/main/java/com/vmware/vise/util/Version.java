/*
 * Parses the leading numeric dot-separated parts of a version string into three ints and orders
 * versions by major, then minor, then revision, so "6.7" equals and hashes like "6.7.0".
 */
package com.vmware.vise.util;

/**
 * A dotted version number such as "6.7.0": major, minor and revision; missing
 * parts count as 0 and anything after them (e.g. a build number) is ignored.
 */
public class Version implements Comparable<Version> {
   public final int major;
   public final int minor;
   public final int revision;

   /**
    * @throws IllegalArgumentException when the text does not start with a number
    */
   public Version(String version) {
      if (version == null) {
         throw new IllegalArgumentException("No version");
      }
      int[] parts = new int[3];
      // For example "6.7u3.1" yields the tokens "6", "7u3" and "1".
      String[] tokens = version.trim().split("\\.");
      int count = 0;
      for (String token : tokens) {
         if (count == parts.length) {
            break;
         }
         int end = 0;
         // Counts the leading digits, so "7u3" gives 7 and then stops the loop, making "6.7u3.1"
         // version 6.7.0.
         while (end < token.length() && Character.isDigit(token.charAt(end))) {
            end++;
         }
         // A token that does not start with a digit ends parsing, so "6.x" is 6.0.0, while "" or
         // "x" leaves count at 0 and throws; a part too long for an int makes parseInt throw
         // NumberFormatException, itself an IllegalArgumentException.
         if (end == 0) {
            break;
         }
         parts[count++] = Integer.parseInt(token.substring(0, end));
         if (end < token.length()) {
            break;
         }
      }
      if (count == 0) {
         throw new IllegalArgumentException("Not a version: " + version);
      }
      major = parts[0];
      minor = parts[1];
      revision = parts[2];
   }

   public static int compare(Version v1, Version v2) {
      return v1.compareTo(v2);
   }

   @Override
   public int compareTo(Version other) {
      int result = Integer.compare(major, other.major);
      if (result == 0) {
         result = Integer.compare(minor, other.minor);
      }
      if (result == 0) {
         result = Integer.compare(revision, other.revision);
      }
      return result;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof Version && compareTo((Version) o) == 0;
   }

   @Override
   public int hashCode() {
      // Built from the same three fields that compareTo uses, so versions that are equal have
      // equal hash codes.
      return (major * 31 + minor) * 31 + revision;
   }

   @Override
   public String toString() {
      return major + "." + minor + "." + revision;
   }
}
