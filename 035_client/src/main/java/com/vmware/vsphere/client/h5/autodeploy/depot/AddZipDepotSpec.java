/*
 * Request fields for adding a zip depot by its activation id.
 */
package com.vmware.vsphere.client.h5.autodeploy.depot;

@SuppressWarnings("UnusedDeclaration")
public class AddZipDepotSpec {

   public String vcGuid;

   public String activationId;

}
