package com.vmware.vsphere.client.util;

import com.vmware.vise.util.StringUtil;

public final class XmlUtil {

  /**
   * Ranges are inclusive. The surrogate block 0xD800–0xDFFF is left out, so a lone surrogate char
   * never matches.
   */
  private static final CodePointMarker[] XML_1_0_ALLOWED_CODEPOINTS = {
      new CodePointMarker(0x9),                // tab
      new CodePointMarker(0xA),                // line feed
      new CodePointMarker(0xD),                // carriage return
      new CodePointMarker(0x20, 0xD7FF),
      new CodePointMarker(0xE000, 0xFFFD),
      new CodePointMarker(0x10000, 0x10FFFF),
                                };

    /**
     * This method will verify that the input string consists only of characters
     * that can be represented in an XML document.
     *
     * See section 2.2 of the XML spec for details of allowed characters.
     *
     * @param input string to verify
     *
     * @return index of first unallowed character found in string
     *           or -1 if string is null or empty, or all characters are allowed
     */
    public static int validateAllowedCharacters(String input) {
        if (StringUtil.isNullOrEmpty(input)) {
            return -1;
        }
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
           char c = chars[i];
           // Checks one char at a time first. Only a char that fails here is tested as the high
           // half of a surrogate pair.
           if (isCharacterIn(c, XML_1_0_ALLOWED_CODEPOINTS)) {
               continue;
           } else if ((i+1) < chars.length && Character.isHighSurrogate(c) && Character.isLowSurrogate(chars[i+1])) {
               boolean codePointAllowed = isCharacterIn(Character.toCodePoint(c, chars[i+1]), XML_1_0_ALLOWED_CODEPOINTS);
                if (codePointAllowed) {
                    i++;
                    continue;
                }
            }
            // The result is a char index, not a code point index. An unpaired high surrogate is
            // reported at its own position.
            return i;
        }
        return -1;
    }

    private final static boolean isCharacterIn(int codePoint, CodePointMarker[] pointMarkers) {
        if (pointMarkers != null) {
            for (CodePointMarker marker : pointMarkers) {
                if (marker.matches(codePoint)) {
                    return true;
                }
            }
        }
        return false;
    }


    private final static class CodePointMarker {

        public final int start;
        public final int end;

        CodePointMarker(final int start, final int end) {
            this.start = start;
            this.end = end;
        }
        CodePointMarker(final int codePoint) {
            this(codePoint, codePoint);
        }
        public final boolean matches(int codePoint) {
            return (codePoint >= this.start && codePoint <= this.end);
        }

    }

    private XmlUtil() {
         // prevent class instantiation
    }
}
