package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

/**
 * Class which holds the result from the comparison operation between two
 * image profiles.
 */
public class ImageProfileComparisonResult {

   public String referenceImageProfileName;
   public String comparedImageProfileName;
   /**
    * Each element pairs a reference and a compared package with its change type.
    */
   public ImageProfileComparisonResultElement[] elements;

}
