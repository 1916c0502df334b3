/*
 * Names the profile URI to compare against and which package property names each result returns.
 */
package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

import java.net.URI;

public class CompareImageProfileSpec {

   public URI comparedImageProfileRef;
   public String[] resultVibPackagesPropertyNames;

}
