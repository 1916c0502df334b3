package com.vmware.vsphere.client.host;

/**
 * A failure to read host data through a {@link HostDataRetriever}; the cause is the original
 * exception.
 */
public class HostDataRetrieverException extends Exception {
   private static final long serialVersionUID = 1L;
}
