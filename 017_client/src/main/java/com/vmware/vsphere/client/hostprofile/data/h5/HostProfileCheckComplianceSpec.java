package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Parameterless spec for the check compliance operation.
 */
@Dto
public class HostProfileCheckComplianceSpec {
}
