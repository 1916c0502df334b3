package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

/**
 * Listener for connection to vCenter.
 */
public interface VcConnectListener {
    /**
     * Takes no arguments, so implementations must obtain any connection state themselves.
     */
    void onVcConnected();
}
