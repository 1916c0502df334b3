/*
 * Input for registering a storage provider: name, URL, credentials and raw certificate bytes.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProviderRegisterSpec {
  public String providerName;
  public String providerUrl;
  public String username;
  public String password;
  public byte[] certificate;
}
