/*
 * Carries no fields; the request is conveyed by the type alone.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProviderReauthenticateHostsSpec {
}
