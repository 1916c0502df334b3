package com.vmware.vsphere.client.h5.autodeploy.scriptBundle;

/**
 * Specification object for deleting a ScriptBundle. It does not contain any fields specific to
 * delete operation, i.e. this specification is not special in any way.
 * This class is introduced for consistency and to be able to add new fields for the delete
 * operation.
 */
public class DeleteScriptBundleSpec {
}
