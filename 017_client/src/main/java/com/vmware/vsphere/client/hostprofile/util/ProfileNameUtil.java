package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for Host Profiles' names.
 **/
public final class ProfileNameUtil {
   private ProfileNameUtil() { }

   /**
    * Tries to get the @ApplyProfile's name from it's @policyOption. Returns an empty string
    * if the profile is null. If the name could not be retrieved that way,
    * the default name of the @ApplyProfile object is used.
    *
    * @param ap the @ApplyProfile object
    * @param profileLabel the policyOption used as a label for this profile.
    */
   public static String tryToGetNameFromPolicyOption(final ApplyProfile ap,
            final String profileLabel) {
      String name = EMPTY_NAME;
      if (ap == null) {
         return name;
      }

      // Any exception while resolving the label is swallowed and treated as "no name". This
      // includes reflection errors from property paths.
      try {
         name = getNameFromPolicyOption(ap, profileLabel);
      } catch (Exception t) {
         name = EMPTY_NAME;
      }

      // Blank names also count as missing, because isNullOrEmpty trims. So does a failure caught
      // above. In every such case the profile's default name is used.
      if ((name == null) || isNullOrEmpty(name)) {
         name = getDefaultName(ap);
         return name;
      }
      return name;
   }

   private static String getNameFromPolicyOption(final ApplyProfile ap,
            final String profileLabel) throws Exception {
      if (isNullOrEmpty(profileLabel)) {
         return EMPTY_NAME;
      }

      String result = EMPTY_NAME;
      String[] nameSplit = profileLabel.split(":");
      for (int splitCount = 0; splitCount < nameSplit.length; splitCount++) {
         // Each ':'-separated segment is resolved on its own, and the results are joined with " :
         // ". For example, "{a}:Port" gives the value of field a, then " : Port". The trailing
         // separator is cut below.
         result +=
                  tryToGetNameFromPolicyOptionParameter(ap, nameSplit[splitCount])
                           + " : ";
      }

      // Remove the last ' : ';
      result = result.substring(0, result.lastIndexOf(" : "));

      // Special characters such as the forward slash character('/') are
      // escaped (e.g. using the string %2f), so they need to be unescaped.
      result = unescapeSpecialCharacters(result);

      return result;
   }

   /**
    * We are unescaping the following special characters:<br>
    * 1. Forward slash('/').<br>
    * 2. Backslash('\')<br>
    * 3. Percent sign('%').<br>
    */
   private static String unescapeSpecialCharacters(final String input) {
      String result = input;

      // Null or empty input is returned unchanged. The replacements are literal, and both hex
      // cases are accepted for '/' and '\'.
      if (StringUtils.isNotEmpty(result)) {
         result = result.replace("%2f", "/");
         result = result.replace("%2F", "/");
         result = result.replace("%5c", "\\");
         result = result.replace("%5C", "\\");
         result = result.replace("%25", "%");
      }

      return result;
   }

   /**
    * Tries in various ways to get the @ApplyProfile's name from it's
    * @policyOption. If the policy cannot be found or the parameter has no
    * value, the label without its placeholders is used. If the label does not
    * reference a policy option, it is resolved as a property path.
    *
    * @param profile the @ApplyProfile object
    * @param label the policyOption used as a label for this profile (String in
    *           the following format: {policy['XXX'].policyOption.parameter['XXX']}.
    *           XXX - Policy and its parameter IDs.
    */
   private static String tryToGetNameFromPolicyOptionParameter(
            final ApplyProfile profile, final String label) throws Exception {
      String result = null;
      if (!label.contains("{")) {
         return label;
      }

      // Fallback text with the placeholder removed, e.g. "Port {x}" gives "Port".
      String defaultName = trimPlaceholders(label);

      // The patterns use lookarounds, so getMatch returns only the ID and not the brackets. For
      // example, "{policy['p1'].policyOption.parameter['n1']}" gives "p1" and "n1". Both must be
      // found; otherwise the label is resolved as a property path.
      String policyId = getMatch(REGEX_POLICY, label);
      String paramId = getMatch(REGEX_POLICY_OPTION, label);

      if ((!isNullOrEmpty(policyId)) && (!isNullOrEmpty(paramId))) {
         Policy policy = getPolicyById(profile, policyId);
         if (policy == null) {
            return trimPlaceholders(label);
         }

         KeyAnyValue kv = getPolicyOptionParameterById(policy, paramId);
         result = processPolicyOptionParameter(kv);
         // StringUtils.isEmpty does not trim, so a whitespace-only parameter value is kept.
         if (StringUtils.isEmpty(result)) {
            result = defaultName;
         }
         return result;
      }

      result = getProfileNameFromPropertyPath(profile, label);
      return result;
   }

   /**
    * Process kv.value() and return a string. If value() is of type String[]
    * then append the values to a string separated by ','.
    */
   private static String processPolicyOptionParameter(final KeyAnyValue kv) {
      if (kv == null || kv.getValue() == null) {
         return "";
      }

      // String arrays are joined with ',', e.g. {"a","b"} gives "a,b". Any other value uses its
      // toString().
      if (String[].class.isAssignableFrom(kv.getValue().getClass())) {
         StringBuilder val = new StringBuilder();
         String[] strArray = (String[]) kv.getValue();
         for (String v : strArray) {
            val.append(v + ",");
         }
         String result = val.toString();
         result = result.substring(0, Math.max(0, result.lastIndexOf(',')));
         return result;
      }

      return kv.getValue().toString();
   }

   private static Policy getPolicyById(final ApplyProfile ap, final String policyId) {
      for (Policy p : ap.policy) {
         // Policy IDs are compared case-insensitively, and the first match wins.
         if (p.id.equalsIgnoreCase(policyId)) {
            return p;
         }
      }

      return null;
   }

   private static KeyAnyValue getPolicyOptionParameterById(final Policy policy,
            final String paramId) {
      if ((policy != null) && (policy.policyOption != null)
               && (policy.policyOption.parameter != null)) {
         for (KeyAnyValue kv : policy.policyOption.parameter) {
            // Parameter keys follow the same rule: case-insensitive, first match wins. The result
            // is null when the policy has no option parameters.
            if (kv.getKey().equalsIgnoreCase(paramId)) {
               return kv;
            }
         }

         return null;
      }

      return null;
   }

   private static String getMatch(final Pattern pattern, final String label) {
      String result = EMPTY_NAME;
      Pattern r = pattern;

      // Now create matcher object.
      Matcher policyIdMatch = r.matcher(label);
      if (policyIdMatch.find()) {
         // Only the first match in the label is used.
         result = policyIdMatch.group(0);
      }

      return result;
   }

   private static String getProfileNameFromPropertyPath(final ApplyProfile profile, final String label) throws Exception {
      String propertyPath = getMatch(REGEX_PROPERTY_PATH, label);
      if (isNullOrEmpty(propertyPath)) {
         return EMPTY_NAME;
      }

      String[] propertyNames = propertyPath.split("\\.");
      Object propVal = profile;
      // Walks public fields one dotted name at a time. For example, "{a.b}" reads field a of the
      // profile, then field b of that value. Once a step yields null, every later step yields null
      // too.
      for (String propName : propertyNames) {
         propVal = getPropertyValue(propVal, propName);
      }

      if (propVal != null) {
         return propVal.toString();
      }

      return EMPTY_NAME;
   }

   private static Object getPropertyValue(final Object obj, final String propName) throws Exception {
      if (obj == null || isNullOrEmpty(propName)) {
         return null;
      }

      Field propInfo = null;
      // getFields covers public fields only, inherited ones included.
      for (Field f : obj.getClass().getFields()) {
         // Look up the public field matching the property name (case
         // insensitive). If there is none, null is returned.
         if (f.getName().equalsIgnoreCase(propName)) {
            propInfo = f;
            break;
         }
      }

      if (propInfo != null) {
         return propInfo.get(obj);
      }

      return null;
   }

   /**
    * Returns the ApplyProfile.profileTypeName for plain ApplyProfile objects,
    * otherwise the name of the profile's class.
    *
    * @param ap
    */
   private static String getDefaultName(final ApplyProfile ap) {
      // This is an exact class check. Subclasses of ApplyProfile get their fully qualified class
      // name instead of profileTypeName.
      return ((ap.getClass() == ApplyProfile.class)) ? ap.profileTypeName : ap.getClass().getName();
   }

   /**
    * Trims the Placeholders( e..g. "{someName}"). Only the text from the first
    * '{' to the last '}' is removed from the body.
    *
    * @param label
    */
   public static String trimPlaceholders(final String label) {
      if (isNullOrEmpty(label)) {
         return EMPTY_NAME;
      }

      String result;
      int startIndex = label.indexOf('{');
      int endIndex = label.lastIndexOf('}');

      if ((startIndex == -1) || (endIndex == -1)) {
         return label.trim();
      }

      // Everything from the first '{' to the last '}' is removed, so "a {x} b {y} c" becomes "a
      // c".
      result = label.substring(0, startIndex) + label.substring(endIndex + 1);
      return result.trim();
   }


   /**
    * Return true if str is null or empty.
    *
    * @param str string value
    * @return true if str is null or empty.
    */
   public static boolean isNullOrEmpty(final String str) {
      if (str == null) {
         return true;
      }
      // Whitespace-only strings count as empty.
      return (str.trim().length() == 0);
   }

   public static final String EMPTY_NAME = "";

   // Used for regular expressions.
   public static final Pattern REGEX_POLICY = Pattern
            .compile("(?<=\\{\\s{0,2048}policy\\[')[^\\]\\[}{]+(?='\\].policyOption.parameter\\['[^\\]\\[}{]+'\\]\\s{0,2048}})");
   /**
    * Java lookbehinds need a bounded length, which is why {0,2048} is used instead of * inside
    * them.
    */
   public static final Pattern REGEX_POLICY_OPTION = Pattern
            .compile("(?<=\\{\\s{0,2048}policy\\['[^\\]\\[}{]{0,2048}\\].policyOption.parameter\\[')[^\\]\\[}{]+(?='\\]\\s{0,2048}})");
   /**
    * Matches the text between braces, allowing surrounding whitespace, e.g. "{ a.b }" gives "a.b".
    */
   public static final Pattern REGEX_PROPERTY_PATH = Pattern
            .compile("(?<=\\{\\s{0,2048})[\\w-_.]+(?=\\s{0,2048}})");
}
