/*
 * Renders a BaseCommandSpec and, optionally, its dependent specs as indented text for debugging.
 * The public method starts the recursive helper with a one-space prefix, and each line shows the
 * class name, the mor and the dependent-spec count.
 */
package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vise.vim.commons.ManagedObjectUtil;

final class CommandDebugUtil {
   /**
    * Dumps the contents of a command spec.
    */
   public static String dumpCommandSpec(BaseCommandSpec spec, boolean dumpDependentSpecs) {
      return dumpCommandSpecInternal(spec, dumpDependentSpecs, " ");
   }

   private static String dumpCommandSpecInternal(BaseCommandSpec spec, boolean dumpDependentSpecs,
      String prefix) {
      try {
         if (spec == null)
            return prefix + "null";

         StringBuilder sb = new StringBuilder();

         sb.append(prefix).append(spec.getClass().getCanonicalName());
         sb.append("\n").append(prefix).append("  mor: ");
         sb.append(ManagedObjectUtil.morefToString(spec.mor));

         sb.append("\n").append(prefix).append("  dependentSpecs: ");
         if (spec.dependentSpecs == null) {
            sb.append("null");
         } else {
            sb.append("length(").append(spec.dependentSpecs.length).append(")");

            if (dumpDependentSpecs) {
               // Dump all dependent specs
               for (BaseCommandSpec depSpec: spec.dependentSpecs) {
                  sb.append("\n");
                  // Each level adds four spaces and always dumps deeper levels; for example, the
                  // root uses " " and its children use five spaces.
                  sb.append(dumpCommandSpecInternal(depSpec, true, prefix + "    "));
               }
            }
         }

         return sb.toString();
      } catch (Exception ex) {
         // Any exception while dumping becomes this message instead of propagating, so a failing
         // nested spec embeds the error in its parent's text.
         return "Error generating command spec tree dump: " + ex.toString();
      }
   }

   private CommandDebugUtil() {
   }
}
