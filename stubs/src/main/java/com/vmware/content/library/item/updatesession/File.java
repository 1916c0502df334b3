// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.updatesession;

import java.util.List;

import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The files of an update session. */
public interface File extends Service {
   List<FileTypes.Info> list(String updateSessionId, InvocationConfig invocationConfig);
   FileTypes.Info get(String updateSessionId, String fileName, InvocationConfig invocationConfig);
   /**
    * This returns nothing here, whereas the library's add returns the Info of the added file.
    */
   void add(String updateSessionId, FileTypes.AddSpec fileSpec, InvocationConfig invocationConfig);
   void remove(String updateSessionId, String fileName, InvocationConfig invocationConfig);
   FileTypes.ValidationResult validate(String updateSessionId, InvocationConfig invocationConfig);
   FileTypes.ProbeResult probe(TransferEndpoint sourceEndpoint, InvocationConfig invocationConfig);
}
