/*
 * Physical adapter node that flags itself as SR-IOV active when constructed and keeps a physical
 * function id.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class SriovAdapterModel extends PhysicalAdapterModel {
   public String physicalFunctionId;

   public SriovAdapterModel() {
      isSriovActiveAdapter = true;
   }
}
