package com.vmware.vsphere.client.h5.autodeploy.host;

/**
 * Describes a host that is trying to be added to VC Auto Deploy.
 */
public class DiscoveredHostIdentifier {
   /**
    * Plain holder; uuid and hostName are not checked for null here.
    */
   public String uuid;
   public String hostName;
}
