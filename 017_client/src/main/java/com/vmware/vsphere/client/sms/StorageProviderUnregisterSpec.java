/*
 * Identifies the provider to unregister by a uid string, not by a managed object reference.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProviderUnregisterSpec {
  public String uid;
}
