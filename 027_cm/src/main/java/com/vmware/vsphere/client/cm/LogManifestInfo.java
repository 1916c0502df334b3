package com.vmware.vsphere.client.cm;

/**
 * Structure type containing manifest information.
 */
public class LogManifestInfo {
   /**
    * Manifest contains information about log folder structure.
    */
   public String manifest;
}
