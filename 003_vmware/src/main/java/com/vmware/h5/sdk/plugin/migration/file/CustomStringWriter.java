package com.vmware.h5.sdk.plugin.migration.file;

import java.io.StringWriter;
import java.util.regex.Pattern;

/**
 * Custom string writer to write contents in nested format
 */
public class CustomStringWriter extends StringWriter {

   private static final String INDENT_SPACE = "   ";

   /**
    * A start tag is a line opening with "<" not followed by "/", "?" or "!" and not ending with
    * "/>"; a line like "<a>x</a>" matches both patterns, so the depth returns to where it was.
    */
   private static final Pattern START_TAG_PATTERN = Pattern.compile("<(?![/?!])(\\S+?)(.*?)(?<!/)>");
   private static final Pattern END_TAG_PATTERN = Pattern.compile("(.*)(</(\\S+?)(.*?)>)");

   /**
    * Returns string content in nested format
    * @return xml string content
    */
   @Override
   public String toString() {
      String originalString = super.toString();
      String [] lines = originalString.split("\\n");

      // Traverse each line from the serialized xml content and return nested xml contents
      return getNestedXmlString(lines, 0);
   }

   /**
    * Returns nested xml structure for serialized contents
    * @param lines - serialized xml contents split into individual lines
    * @param level - starting level for the indentation
    * @return xml contents in nested format
    */
   private String getNestedXmlString(String[] lines, int level) {
      // String builder to hold the nested xml contents
      StringBuilder sb = new StringBuilder();

      // Starting level for the indentation
      int deep = level;

      // Increase the level by one whenever there is a start of tag content
      // and decrease the level by one for the end of tag content
      for (String line : lines) {
         // Existing leading whitespace is dropped so only the computed indent remains.
         line = line.trim();

         // Increase the level by one for the start of tag content
         if (START_TAG_PATTERN.matcher(line).matches()) {
            // The depth is raised before printing, so an opening tag is indented at its own new
            // level.
            deep++;
         }

         // Append indent space followed by line content and new line
         sb.append(getIndentSpace(deep)).append(line).append("\n");

         // Decrease the level by one for the end of the tag content
         if (END_TAG_PATTERN.matcher(line).matches()) {
            // The depth is lowered after printing, so a closing tag lines up with its opening tag.
            // Example: "<a>", "<b>", "</b>", "</a>" give depths 1, 2, 2, 1 and indents of 0, 3, 3,
            // 0 spaces.
            deep--;
         }
      }

      return sb.toString();
   }

   /**
    * Returns indent space based on the indent level
    * @param level - indent level for the string
    * @return indent space string
    */
   private String getIndentSpace(int level) {
      StringBuilder sb = new StringBuilder();
      // Starting at 1 means level 0 or 1 gets no indent and level n gets n-1 units of three
      // spaces.
      for (int i = 1; i < level; i++) {
         sb.append(INDENT_SPACE);
      }

      return sb.toString();
   }

}
