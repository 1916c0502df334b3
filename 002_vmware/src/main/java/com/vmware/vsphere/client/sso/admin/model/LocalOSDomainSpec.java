package com.vmware.vsphere.client.sso.admin.model;

/**
 * Property bag containing necessary information for adding a Local OS domain identity
 * source to vCenter SSO.
 */
public class LocalOSDomainSpec extends DomainSpec {
}
