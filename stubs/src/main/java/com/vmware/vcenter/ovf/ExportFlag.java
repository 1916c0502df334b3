// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The flags an OVF export may be made with. */
public interface ExportFlag extends Service {
   List<ExportFlagTypes.Info> list(InvocationConfig invocationConfig);
}
