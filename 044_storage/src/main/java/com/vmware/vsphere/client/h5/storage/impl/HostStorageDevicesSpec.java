package com.vmware.vsphere.client.h5.storage.impl;

import java.util.List;

/**
 * Wrapper of the parameters for the host storage devices property.
 */
public class HostStorageDevicesSpec {
   /**
    * Null means no adapter parameter is passed.
    */
   public String adapterKey;
   /**
    * Matched against device canonical names.
    */
   public List<String> vsanEsaDiskIds;
}
