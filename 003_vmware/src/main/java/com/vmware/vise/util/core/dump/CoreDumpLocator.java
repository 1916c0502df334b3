package com.vmware.vise.util.core.dump;

/**
 * Knows where the server writes its core (heap) dumps.
 */
public interface CoreDumpLocator {
   String getCoreDumpDirectory();
}
