/*
 * Wraps an array of distributed port rows in one transfer object.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * List of dvports.
 */
@Dto
public class DvsPortsListData {
   public DvsPortData[] ports;
}
