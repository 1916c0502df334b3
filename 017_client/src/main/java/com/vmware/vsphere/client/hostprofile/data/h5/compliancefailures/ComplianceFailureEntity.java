/*
 * Shared shape of compliance tree nodes: an int id and a parent id that can be null.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

public interface ComplianceFailureEntity {

   int getId();

   Integer getParentId();
}
