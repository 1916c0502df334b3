// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.updatesession;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/** A warning of a preview. */
public class PreviewWarningInfo implements Structure, Serializable {
   private static final long serialVersionUID = 1L;
}
