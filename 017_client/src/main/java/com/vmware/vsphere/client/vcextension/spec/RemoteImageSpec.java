/*
 * Holds an id together with image data carried as a string.
 */
package com.vmware.vsphere.client.vcextension.spec;

public class RemoteImageSpec {

   public String id;
   public String imageData;

}
