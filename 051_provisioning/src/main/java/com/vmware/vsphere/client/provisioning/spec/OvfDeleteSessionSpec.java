package com.vmware.vsphere.client.provisioning.spec;

/**
 * A bean used to pass state for delete requests for OVF sessions.
 */
public class OvfDeleteSessionSpec {
   public String sessionId;
   public String nodeUuid;
}
