package com.vmware.vsphere.client.h5.autodeploy.rule;

/**
 * Specification object for recreating AutoDeploy Rules. It does not contain any fields specific to
 * recreate operation, i.e. this specification is not special in any way.
 * This class is introduced for consistency and to be able to add new fields for the recreate
 * operation.
 */
public class RecreateRuleSpec {
}
