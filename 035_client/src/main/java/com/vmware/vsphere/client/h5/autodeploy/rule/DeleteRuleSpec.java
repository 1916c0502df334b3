package com.vmware.vsphere.client.h5.autodeploy.rule;

/**
 * Specification object for deleting AutoDeploy Rules. It does not contain any fields specific to
 * delete operation, i.e. this specification is not special in any way.
 * This class is introduced for consistency and to be able to add new fields for the deletion
 * operation.
 */
public class DeleteRuleSpec {
}
