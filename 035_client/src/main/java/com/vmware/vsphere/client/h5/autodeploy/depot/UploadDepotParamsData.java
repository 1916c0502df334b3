/*
 * Parameters for a depot upload: vCenter session key and activation id.
 */
package com.vmware.vsphere.client.h5.autodeploy.depot;

public class UploadDepotParamsData {
   public String vcSessionKey;
   public String activationId;
}
