/*
 * Adds no fields; only its type sets it apart from the base provider spec.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class RefreshStorageProviderCertificateSpec extends BaseStorageProviderSpec {
}
