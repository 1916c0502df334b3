/*
 * Collects diagnostic values into one JSONObject through chained add calls. Numeric values are
 * keyed by the metric name plus a suffix derived from their Unit, and lists by the name plus
 * _List. The suffix table is filled once, by Unit ordinal, when the class loads. The static getKey
 * is also used by DiagnosticsLoggerImpl, so stored keys match dumped ones. Bad input trips an
 * assertion when assertions are on and is otherwise logged rather than thrown.
 */
package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
* JSON Builder that stores metric values under keys carrying a unit suffix, e.g.:
*  count_XXX => count_XXX_Counter
*/
public class DiagnosticJsonValueBuilder {
   private final Logger logger = LoggerHelper.getLogger(DiagnosticJsonValueBuilder.class);
   /**
    * Indexed by Unit ordinal, with one slot per enum constant.
    */
   static String[] unitSuffixs = new String[Unit.values().length];
   private JSONObject sample = new JSONObject();

   // Preinitalize all unit type suffixes for metric name
   static {
      for (Unit unit : Unit.values()) {
         String name = unit.name();
         // Builds an underscore, an upper-case first letter and the rest in lower case; for
         // example COUNTER becomes _Counter.
         unitSuffixs[unit.ordinal()] = String.valueOf('_') +
         name.substring(0, 1).toUpperCase(Locale.ENGLISH) +
         name.substring(1).toLowerCase(Locale.ENGLISH);
      }
   }

   public DiagnosticJsonValueBuilder() {
   }

   public JSONObject build() {
      // Returns the live object rather than a copy, so later add calls still change it.
      return sample;
   }

   public DiagnosticJsonValueBuilder add(String name, Unit unit, int value) {
      try {
         // The name is only checked when assertions are enabled; otherwise any name is stored.
         assert validateName(name) : "Invalid metric name: " + name;
         sample.put(getKey(name, unit), value);
      } catch (JSONException e) {
         // With assertions on, a JSONException fails fast; without them it is logged, and the
         // builder is still returned so chaining continues.
         assert false : "Invalid inputs to method";
         logger.error(e, "Failed to generate diagnostic dump");
      }

      return this;
   }

   public DiagnosticJsonValueBuilder add(String name, Unit unit, long value) {
      try {
         assert validateName(name) : "Invalid metric name: " + name;
         sample.put(getKey(name, unit), value);
      } catch (JSONException e) {
         assert false : "Invalid inputs to method";
         logger.error(e, "Failed to generate diagnostic dump");
      }

      return this;
   }

   public DiagnosticJsonValueBuilder add(String name, JSONObject nested) {
      try {
         assert validateName(name) : "Invalid metric name: " + name;
         // Nested objects keep the bare name, with no unit suffix.
         sample.put(name, nested);
      } catch (JSONException e) {
         assert false : "Invalid inputs to method";
         logger.error(e, "Failed to generate diagnostic dump");
      }

      return this;
   }

   public DiagnosticJsonValueBuilder add(String name, List<String> list) {
      try {
         assert validateName(name) : "Invalid metric name: " + name;
         // JSONObject stores the collection as a JSON array under the name plus _List.
         sample.put(name + "_List", list);
      } catch (JSONException e) {
         assert false : "Invalid inputs to method";
         logger.error(e, "Failed to generate diagnostic dump");
      }
      return this;
   }

   public static String getKey(String name, Unit unit) {
      // For example, name requests with Unit.COUNTER gives requests_Counter.
      return name + unitSuffixs[unit.ordinal()];
   }

   private boolean validateName(String name) {
      // We very strictly control the metric names generated at compile time
      // We don't want any JSON parsing issues in the field due to a bogus java string name
      if (name == null || name.indexOf('.') != -1 || name.indexOf(' ') != -1) {
         return false;
      }
      return true;
   }

}
