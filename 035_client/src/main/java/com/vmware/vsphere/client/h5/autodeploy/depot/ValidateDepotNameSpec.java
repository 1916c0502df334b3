/*
 * Input for checking a depot name against one vCenter server guid.
 */
package com.vmware.vsphere.client.h5.autodeploy.depot;

public class ValidateDepotNameSpec {
   public String depotName;
   public String vcServerGuid;
}
