package com.vmware.vise.data.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A type or property name template: {@code *} matches anything, {@code {name}} one dot-free
 * segment, {@code {name*}} one or more segments, and {@code {a,b}} either of the names listed;
 * every other character stands for itself. The segments matched by the named variables can be
 * read back.
 */
public final class PathTemplate {
   private static final Map<String, PathTemplate> _cache =
         new ConcurrentHashMap<String, PathTemplate>();

   private final Pattern _pattern;
   private final List<String> _variables = new ArrayList<String>();

   private PathTemplate(String template) {
      StringBuilder regex = new StringBuilder();
      int i = 0;
      while (i < template.length()) {
         char c = template.charAt(i);
         int end = (c == '{') ? template.indexOf('}', i) : -1;
         if (end > i) {
            String group = template.substring(i + 1, end);
            if (group.contains(",")) {
               regex.append("(?:");
               String[] names = group.split(",");
               for (int n = 0; n < names.length; n++) {
                  regex.append(n > 0 ? "|" : "").append(Pattern.quote(names[n].trim()));
               }
               regex.append(')');
            } else if (group.endsWith("*")) {
               _variables.add(group.substring(0, group.length() - 1));
               regex.append("(.+)");
            } else {
               _variables.add(group);
               regex.append("([^.]+)");
            }
            i = end + 1;
         } else {
            regex.append(c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
            i++;
         }
      }
      _pattern = Pattern.compile(regex.toString());
   }

   private static PathTemplate of(String template) {
      PathTemplate pathTemplate = _cache.get(template);
      if (pathTemplate == null) {
         pathTemplate = new PathTemplate(template);
         _cache.put(template, pathTemplate);
      }
      return pathTemplate;
   }

   /**
    * @return whether the value matches the template
    */
   public static boolean matches(String template, String value) {
      return match(template, value, null);
   }

   /**
    * Matches the value against the template and, if it matches, puts the segments of the named
    * variables into the given map (when not null).
    */
   static boolean match(String template, String value, Map<String, Object> variables) {
      if (template == null || value == null) {
         return false;
      }
      PathTemplate pathTemplate = of(template);
      Matcher matcher = pathTemplate._pattern.matcher(value);
      if (!matcher.matches()) {
         return false;
      }
      if (variables != null) {
         for (int g = 0; g < pathTemplate._variables.size(); g++) {
            variables.put(pathTemplate._variables.get(g), matcher.group(g + 1));
         }
      }
      return true;
   }
}
