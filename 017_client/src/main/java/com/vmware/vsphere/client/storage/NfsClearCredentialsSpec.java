package com.vmware.vsphere.client.storage;

/**
 * Wrapper class for the parameters required to clear NFS credentials.
 */
public class NfsClearCredentialsSpec {
   // empty for now
}
