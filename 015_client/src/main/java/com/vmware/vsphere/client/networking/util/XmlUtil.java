package com.vmware.vsphere.client.networking.util;

import com.vmware.vise.util.StringUtil;

/**
 * General purpose utilities for XML
 * 
 */
public final class XmlUtil {
	
   /**
   * Represents each code point's limitations - provides ends and starts of a character code point interval.
   */
   private static final class CodePointMarker {
      public final int start;
      public final int end;
      
      /**
       * Both bounds are inclusive. The single-point form matches exactly one code point.
       */
      CodePointMarker(int startChar, int endChar) {
         this.start = startChar;
         this.end = endChar; 
      }
      
      CodePointMarker(int singlePoint) {
         this(singlePoint, singlePoint);
      }
      
      public final boolean matches(int character) {
         return (character >= start) && (character <= end);
      }          
   }
   
   /**
   * The allowed chars are encoded in ranges of code points
   * From the XML spec:
   * Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
   * (any Unicode character, excluding the surrogate blocks, FFFE, and FFFF)
   */
   private static final CodePointMarker[] XML_1_0_ALLOWED_CODEPOINTS = {
                        new CodePointMarker(0x9), 
                        new CodePointMarker(0xa), 
                        new CodePointMarker(0xd), 
                        new CodePointMarker(0x20, 0xD7FF),
                        new CodePointMarker(0xE000, 0xFFFD), 
                        new CodePointMarker(0x10000, 0x10FFFF) };
     
   /**
   * Checks the specified string content for validity according to the XML specification.
   * Tests the string char by char against the allowed character ranges (that form the valid XML chars - see 
   * the allowed ranges in the description of the XML_1_0_ALLOWED_CODEPOINTS).
   * 
   * @param content the content to check
   * @return the index of the invalid char, if any, or -1 if there are no invalid characters  
   */
   public static int validateAllowedCharacters(String content)
   {
      int errorAtCharNumber = -1;
      if (StringUtil.isNullOrEmpty(content)) {
         return errorAtCharNumber;
      }
      
      // The index checked and returned is a UTF-16 char index, not a code point index. Null or
      // empty content gives -1.
      char[] charContent = content.toCharArray();
      int index = 0;
      for (; index< charContent.length; index++)
      {
         char current = charContent[index];
         if (!isCharacterIn(current, XML_1_0_ALLOWED_CODEPOINTS)) {
        
            //If the current char was not allowed by default, check if it is a high surrogate. We will need index + 1.
            //In case we don't have index + 1, we break.
            if (index + 1 >= charContent.length || !Character.isHighSurrogate(current)) {
               errorAtCharNumber = index;
               break; 
            }
            
            //Check if the current high surrogate and its peer are a surrogate pair. 
            //If they are not, we stop right here. If they are, we will move on to the next char but skipping the current
            //low surrogate. 
            if (Character.isLowSurrogate(charContent[index + 1])) {
               // Example: the pair 0xD83D 0xDE00 gives 0x1F600. That falls in 0x10000-0x10FFFF, so
               // the low half is skipped. A lone low surrogate is reported at its own index.
               int codePoint = Character.toCodePoint(current, charContent[index + 1]);
               if (!isCharacterIn(codePoint, XML_1_0_ALLOWED_CODEPOINTS)) {
                  errorAtCharNumber = index;
                  break;
               }
               index++;
            }
            else {
               errorAtCharNumber = index;
               break;
            }
         }
      }
            
      return errorAtCharNumber;
   } 
   
   private static boolean isCharacterIn(int ch, CodePointMarker[] marketSet) {
     if (marketSet != null) {
         for (CodePointMarker marker : marketSet) {
            if (marker.matches(ch)) {
               return true;
            }
         }
     }
     
     return false;
   } 
   
   private XmlUtil() {}
}
