package com.vmware.vsphere.client.storage.impl;

/**
 * Property names available on the HostSystem managed object.
 * 
 */
public class HostSystemProperties {
   /**
    * The value, leading underscore included, is the exact property name string.
    */
   public static final String STORAGE_DEVICE_INFO            = "_storageDeviceInfo";
}
