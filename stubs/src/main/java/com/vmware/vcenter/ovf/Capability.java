// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.Service;

/** Tells which OVF features a server supports. */
public interface Capability extends Service {
   CapabilityTypes.CapabilityInfo get(String serverGuid);
}
