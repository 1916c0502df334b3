package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model that encapsulates the data needed to validate connection settings name.
 */
@Dto
public class StandardNetworkLabelValidateSpec {
   /**
    * Network label whose name is validated. It is the only input the check takes.
    */
   public String label;
}
