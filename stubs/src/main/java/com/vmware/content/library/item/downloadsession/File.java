// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.downloadsession;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The files of a download session. */
public interface File extends Service {
   List<FileTypes.Info> list(String downloadSessionId, InvocationConfig invocationConfig);
   FileTypes.Info get(String downloadSessionId, String fileName, InvocationConfig invocationConfig);
   FileTypes.Info prepare(String downloadSessionId, String fileName, String endpointType, InvocationConfig invocationConfig);
}
