// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class ExtraConfigParams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;
}
