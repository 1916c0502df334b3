/*
 * Three identity source kinds; DomainSpecData also lists a SYSTEM_DOMAIN kind.
 */
package com.vmware.vsphere.client.sso.admin.model;

public enum IdentitySourceType {
    NATIVE_ACTIVE_DIRECTORY, LOCAL_OS, LDAP
}
