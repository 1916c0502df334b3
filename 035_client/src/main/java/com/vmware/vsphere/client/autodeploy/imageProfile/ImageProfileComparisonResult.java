package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * ImageProfileComparisonResult is a POJO representing ImageProfileComparison
 * result, which holds image profiles' names and ImageProfileComparisonResultElements
 * as a result of them being compared.
 */
@data
public class ImageProfileComparisonResult extends DataObjectImpl {

   /**
    * referenceImageProfileName is the first profile and comparedImageProfileName is the second.
    * ADDED and REMOVED elements are relative to the reference.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Name of the first image profile that take part in the comparison.
    */
   public String referenceImageProfileName;

   /**
    * Name of the second image profile that take part in the comparison.
    */
   public String comparedImageProfileName;

   /**
    * Items that represent comparison result between the image profiles.
    */
   public ImageProfileComparisonResultElement[] elements;
}
