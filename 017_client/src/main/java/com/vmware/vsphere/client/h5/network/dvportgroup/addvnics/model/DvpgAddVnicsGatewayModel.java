package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;

/**
 * The DataObject provides user-specified default gateways
 * on certain netstack on certain hosts
 *
 */
@Dto
public class DvpgAddVnicsGatewayModel {

   public String netStackKey;
   public ArrayList<DvpgHostNetStackGatewayModel> hostGatewayModels;

   /**
    * Starts with an empty list, so hosts can be added without a null check.
    */
   public DvpgAddVnicsGatewayModel() {
      hostGatewayModels = new ArrayList<DvpgHostNetStackGatewayModel>();
   }
}
