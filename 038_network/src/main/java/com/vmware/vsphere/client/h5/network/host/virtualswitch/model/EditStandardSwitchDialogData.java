/*
 * Edit standard switch dialog payload: inherited network policy data plus the switch's property
 * values.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.vsphere.client.h5.network.model.NetworkPolicyData;

public class EditStandardSwitchDialogData extends NetworkPolicyData {
   public StandardSwitchPropertiesData propertiesData;
}
