/*
 * Spec type for removing a depot; it declares no fields.
 */
package com.vmware.vsphere.client.h5.autodeploy.depot;

@SuppressWarnings("UnusedDeclaration")
public class RemoveDepotSpec {

}
