/*
 * Data holder for a reboot request: endpoint, delay and reason.
 */
package com.vmware.vsphere.client.h5.admin.model;

public class RebootSpecAndEndPoint {
   /**
    * Starts empty rather than null.
    */
   public String endPoint = "";
   public long delay;
   public String reason;
};
