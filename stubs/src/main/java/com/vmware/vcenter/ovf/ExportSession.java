// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Sessions that export a virtual machine or vApp as an OVF package. */
public interface ExportSession extends Service {
   String create(String clientToken, ExportSessionTypes.SourceInfo source, ExportSessionTypes.CreateSpec createSpec, InvocationConfig invocationConfig);
   void create(String clientToken, ExportSessionTypes.SourceInfo source, ExportSessionTypes.CreateSpec createSpec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
   ExportSessionTypes.Info get(String sessionId, InvocationConfig invocationConfig);
   void progress(String sessionId, long progressPercent, InvocationConfig invocationConfig);
   void delete(String sessionId, InvocationConfig invocationConfig);
   ExportSessionTypes.Preview preview(ExportSessionTypes.SourceInfo source, ExportSessionTypes.PreviewSpec previewSpec, InvocationConfig invocationConfig);
}
