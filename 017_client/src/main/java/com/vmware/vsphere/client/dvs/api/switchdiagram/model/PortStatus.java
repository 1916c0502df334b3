/*
 * Status values shared by port, adapter, LAG and uplink port nodes.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public enum PortStatus {
   NA,
   CONNECTED,
   DISCONNECTED,
   BLOCKED,
   ERROR;
}
