/*
 * Port node that flags itself as an SR-IOV virtual function when constructed and keeps a physical
 * function id.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class SriovPortModel extends PortModel {
   public String physicalFunctionId;

   public SriovPortModel() {
      isSriovVirtualFunction = true;
   }
}
