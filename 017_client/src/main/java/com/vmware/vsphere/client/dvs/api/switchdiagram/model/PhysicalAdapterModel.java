/*
 * Adapter node that also carries link speed and duplex as display strings.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class PhysicalAdapterModel extends AdapterModel {
   public String linkSpeed;
   public String duplex;
}
