// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.EnumSet;
import java.util.List;

/** The metadata of a component, or the errors met fetching it. */
public interface ComponentInfoResult {
   List<MetadataClientException> getErrors();

   ComponentInfo getComponentInfo();

   EnumSet<MetadataType> getMetadataTypes();
}
