package com.vmware.vsphere.client.cm;

/**
 * Server service startup type spec. Holds a {@link ServiceStartupType}.
 */
public class ServiceStartupTypeSpec {
   // Service startup type.
   public ServiceStartupType type;
}
