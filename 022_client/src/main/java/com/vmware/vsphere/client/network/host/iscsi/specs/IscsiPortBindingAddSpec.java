package com.vmware.vsphere.client.network.host.iscsi.specs;

/**
 * Spec class for add iSCSI port bindings command parameter.
 */
public class IscsiPortBindingAddSpec {
   // Array of parameters for each port binding
   public IscsiPortBindingParams[] params;
}
