package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.model.NetworkPolicyData;

/**
 * Model class for the data shown when editing a new standard switch in the edit host networking wizard
 */
@Dto
public class EditStandardSwitchDialogData extends NetworkPolicyData {
   /**
    * Name, port counts and MTU, added to the policy data inherited from NetworkPolicyData.
    */
   public StandardSwitchPropertiesData propertiesData;
}
