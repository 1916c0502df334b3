// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.license.subscription;

import com.vmware.vapi.bindings.Structure;

public class AssignmentTypes {
   /** A subscription assignment (the stand-in has none). */
   public static class Info implements Structure, java.io.Serializable {
      private static final long serialVersionUID = 1L;
   }
}
