/*
 * Holds export options: an ISO or ZIP image type and flags to skip the acceptance check and the
 * installer.
 */
package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

/**
 * Spec for export profile operation.
 */
public class ExportImageProfileSpec {

   public static enum ImageType{
      ISO,
      ZIP
   };

   public ImageType exportedImageType;
   public boolean skipAcceptanceCheck;
   public boolean skipInstaller;
}
