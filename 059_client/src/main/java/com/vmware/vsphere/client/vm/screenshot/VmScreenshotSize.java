package com.vmware.vsphere.client.vm.screenshot;

/**
 * Data model used for requesting a vm screenshot.
 */
public class VmScreenshotSize {
   /**
    * Height of the screen to return in pixels
    */
   public int height;

   /**
    * Width of the screen to return in pixels
    */
   public int width;
}
