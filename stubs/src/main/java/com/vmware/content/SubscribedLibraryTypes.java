// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

import java.io.Serializable;
import java.net.URL;

import com.vmware.vapi.bindings.Structure;

public class SubscribedLibraryTypes {

   /** The outcome of probing a subscription URL. */
   public static class ProbeResult implements Structure, Serializable {
      private static final long serialVersionUID = 1L;
   }
}
