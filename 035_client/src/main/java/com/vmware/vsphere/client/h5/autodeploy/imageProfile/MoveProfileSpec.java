/*
 * Names the depot URI that a profile is to be moved into.
 */
package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

import java.net.URI;

public class MoveProfileSpec {

   public URI targetDepot;
}
