/*
 * Request fields for adding a named user depot to a vCenter.
 */
package com.vmware.vsphere.client.h5.autodeploy.depot;

@SuppressWarnings("UnusedDeclaration")
public class AddUserDepotSpec {

   public String vcGuid;

   public String name;

}
