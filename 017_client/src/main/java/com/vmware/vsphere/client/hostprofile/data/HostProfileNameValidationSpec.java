/*
 * Name to validate; isNewHostProfile stays false unless the caller sets it.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostProfileNameValidationSpec {
    public boolean isNewHostProfile = false;
    public String profileName;
}
