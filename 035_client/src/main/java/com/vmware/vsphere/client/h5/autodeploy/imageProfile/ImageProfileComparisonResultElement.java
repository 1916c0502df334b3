package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

import java.util.Map;

/**
 * Class which holds information for a single element of the image profile
 * comparison result.
 */
public class ImageProfileComparisonResultElement {

   public ImageProfileComparisonResultElementType type;
   /**
    * Packages are carried as property-name maps rather than typed objects.
    */
   public Map<String, Object> referenceVibPackage;
   public Map<String, Object> comparedVibPackage;

}
