/*
 * Base spec holding one storage provider reference, inherited by the reconnect and
 * certificate-refresh specs.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class BaseStorageProviderSpec {
   public ManagedObjectReference vasaStorageProvider;
}
