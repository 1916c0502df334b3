/*
 * Holds the deferred policy option parameters attached to a host setting.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;

public class DeferredHostSettingTag {
   public DeferredPolicyOptionParameter[] deferredSettings;
}
