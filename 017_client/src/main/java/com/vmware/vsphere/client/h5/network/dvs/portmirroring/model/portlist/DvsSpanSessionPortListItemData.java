/*
 * One port list row: port id, host, connected entity with its type, and traffic direction.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portlist;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSpanSessionPortListItemData {

   public String portId;

   public String host;

   public String connectee;

   public String connecteeType;

   public String trafficDirection;

}
