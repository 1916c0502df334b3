package com.vmware.vsphere.client.vm;

import java.net.URI;

/**
 * Specification on which iso image needs to be mount to which device/ VM.
 */
public class VmContentLibraryISOMountSpec {

   public VmContentLibIsoOperationType opType;
   public String name;
   /**
    * A primitive long defaults to 0 when never set, never null.
    */
   public long deviceId;
   public URI libraryItemIsoUri;
}
