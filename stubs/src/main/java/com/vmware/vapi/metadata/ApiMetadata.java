// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.Map;
import java.util.Set;

/** The metadata of components by component id (a null filter: all components). */
public interface ApiMetadata {
   Map<String, FingerprintResult> getFingerprint(Set<String> componentIdFilter);

   Map<String, ComponentInfoResult> getComponentInfo(Set<String> componentIdFilter);
}
