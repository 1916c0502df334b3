package com.vmware.vsphere.client.network.host.iscsi.specs;

/**
 * Spec class for remove iSCSI port bindings command parameter.
 */
public class IscsiPortBindingRemoveSpec {
   // Array of parameters for each port binding
   public IscsiPortBindingParams[] params;
}
