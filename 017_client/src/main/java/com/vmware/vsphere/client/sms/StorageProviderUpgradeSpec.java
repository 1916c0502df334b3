/*
 * Wraps one VASAProviderUpgradeSpec as the upgrade request payload.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.sms.provider.VASAProviderUpgradeSpec;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProviderUpgradeSpec {
   public VASAProviderUpgradeSpec upgradeSpec;
}
