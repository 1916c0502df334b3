/*
 * Describes one storage provider: its reference, provider info, optional certificate details,
 * active flag and optional upgrade version.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

@Dto
public class StorageProviderInfo {
  public ManagedObjectReference provider;
  public ProviderInfo providerInfo;
  @optional
  public CertificateDetailsInfo certificateDetailsInfo;
  /**
   * A boxed Boolean, so it can be null as well as true or false.
   */
  public Boolean isActive;
  @optional
  public String providerVersionForUpgrade;
}
