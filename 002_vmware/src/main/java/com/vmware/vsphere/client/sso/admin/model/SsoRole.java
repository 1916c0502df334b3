/*
 * Four SSO roles, declared as ExternalGuestUser, GuestUser, RegularUser, Administrator.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public enum SsoRole {

    ExternalGuestUser, GuestUser, RegularUser, Administrator
}
