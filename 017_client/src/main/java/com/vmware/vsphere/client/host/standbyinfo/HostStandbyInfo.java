/*
 * Records when a host last exited standby and whether that exit succeeded.
 */
package com.vmware.vsphere.client.host.standbyinfo;

import java.util.Date;

public class HostStandbyInfo {
   public Date lastTimeExit;
   public Boolean lastExitSucceeded;
}
