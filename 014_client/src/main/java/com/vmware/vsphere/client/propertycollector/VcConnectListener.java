package com.vmware.vsphere.client.propertycollector;

/**
 * Listener to connection states of a vSphere Server.
 *
 */
public interface VcConnectListener {
    /**
     * Notification sent when a connection to a vc instance has been
     * established.
     */
    public void onVcConnected();
}
