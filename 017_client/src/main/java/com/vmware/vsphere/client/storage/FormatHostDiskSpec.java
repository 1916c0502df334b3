package com.vmware.vsphere.client.storage;

/**
 * Class encapsulating the required parameters for the format operation on the host to be performed.
 */
public class FormatHostDiskSpec {
   /**
    * Device path as a plain string, not a ScsiDisk or reference.
    */
   public String devicePath;
}
