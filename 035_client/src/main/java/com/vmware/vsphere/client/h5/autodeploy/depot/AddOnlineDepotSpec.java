/*
 * Request fields for adding a named online depot by index URL.
 */
package com.vmware.vsphere.client.h5.autodeploy.depot;

@SuppressWarnings("UnusedDeclaration")
public class AddOnlineDepotSpec {

   public String vcGuid;

   public String depotIndexUrl;

   public String name;

}
