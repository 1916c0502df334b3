package com.vmware.vsphere.client.h5.perspective.spec;

/**
 * Spec object to represent an assignment that needs to be removed from the DB.
 *
 */
public class RemoveAssignmentSpec {

}
