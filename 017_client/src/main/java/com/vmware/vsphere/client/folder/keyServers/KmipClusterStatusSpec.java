/*
 * Status summary of one KMIP cluster: name, certificate status, connection status and a
 * no-permission flag.
 */
package com.vmware.vsphere.client.folder.keyServers;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class KmipClusterStatusSpec {
   public String name;
   public KmipServerInfo.CertStatus certificateStatus;
   public String connectionStatus;
   public boolean noPermission;

}
