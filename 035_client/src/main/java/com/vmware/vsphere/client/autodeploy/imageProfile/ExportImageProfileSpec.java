package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Data Object that represents a image profile export spec.
 */
@data
public class ExportImageProfileSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The file format of the exported image.
    */
   public static enum ImageType {
      ISO,
      ZIP;
   }

   /**
    * Both skip flags are primitives that default to false. Acceptance checks run and the installer
    * is kept unless a flag is set.
    */
   public ImageType exportedImageType;

   /**
    * Skips the acceptance policy check for VIBs being inserted into the image profile.
    */
   public boolean skipAcceptanceCheck;

   /**
    * Remove the installer from the image profile
    */
   public boolean skipInstaller;
}
