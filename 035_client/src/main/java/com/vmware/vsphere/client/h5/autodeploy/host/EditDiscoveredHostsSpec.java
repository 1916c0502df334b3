package com.vmware.vsphere.client.h5.autodeploy.host;

/**
 * Spec required for editing one or more discovered hosts.
 */
public class EditDiscoveredHostsSpec {
   /**
    * The array may be null or empty; nothing here validates it.
    */
   public String[] hostIds;
}
