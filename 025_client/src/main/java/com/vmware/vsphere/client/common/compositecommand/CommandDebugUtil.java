/*
 * Renders a command spec tree as indented text for debugging: its class name, its managed object
 * reference and its dependent specs, recursing on request. Exceptions are caught and reported as
 * an error string instead of propagating.
 */
package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Composite command debugging utilities.
 */
final class CommandDebugUtil {
    
    /**
     * Dump the debug content of a command spec.
     */
    public static String dumpCommandSpec(final BaseCommandSpec spec, final boolean dumpDependentSpecs) {
        // Starts at a one-space indent, and each nested level adds four spaces.
        return dumpCommandSpecInternal(spec, dumpDependentSpecs, " ");
    }
    
    private static String dumpCommandSpecInternal(final BaseCommandSpec spec, final boolean dumpDependentSpecs, final String prefix) {
        try {
            // A null spec, including a null entry in dependentSpecs, prints as "null" at the
            // current indent.
            if (spec == null) {
                return prefix + "null";
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append(prefix).append(spec.getClass().getCanonicalName());
            sb.append("\n").append(prefix).append("  mor: ").append(ManagedObjectUtil.morefToString(spec.mor));
            sb.append("\n").append(prefix).append("  dependentSpecs: ");
            if (spec.dependentSpecs == null) {
                sb.append("null");
            }
            else {
                sb.append("length(").append(spec.dependentSpecs.length).append(")");
                // Without the flag, only the count of dependent specs is written.
                if (dumpDependentSpecs) {
                    for (BaseCommandSpec depSpec : spec.dependentSpecs) {
                        sb.append("\n");
                        // Children always recurse with the flag true, so it only matters at the
                        // top level and then the whole subtree is dumped.
                        sb.append(dumpCommandSpecInternal(depSpec, true, prefix + "    "));
                    }
                }
            }
            return sb.toString();
        }
        catch (Exception ex) {
            // Any partial output is dropped and only the error text is returned.
            return "Error generating command spec tree dump: " + ex.toString();
        }
    }
    
    private CommandDebugUtil() {
        // this is uninstantiable class with static function for convenience only
    }
}
