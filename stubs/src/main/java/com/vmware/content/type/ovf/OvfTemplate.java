// Stands in for the maker's library: only what this project calls.
package com.vmware.content.type.ovf;

import com.vmware.vapi.bindings.Service;

/** The OVF templates that library items hold. */
public interface OvfTemplate extends Service {
   /** @return the template of the OVF library item, null when the item holds none */
   OvfTemplateModel get(String libraryItemId);
}
