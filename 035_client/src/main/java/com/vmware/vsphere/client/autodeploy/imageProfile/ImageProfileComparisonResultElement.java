package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.util.Map;

/**
 * ImageProfileComparisonResultElement is a POJO representing comparison result
 * between vibs contained in two image profiles.
 */
@data
public class ImageProfileComparisonResultElement extends DataObjectImpl {

   /**
    * Which map is relevant depends on type. ADDED describes a vib only in the compared image, and
    * REMOVED a vib only in the reference image.
    */
   private static final long serialVersionUID = 1L;

   /** Comparison result type of the vibs */
   public ImageProfileComparisonResultElementType type;

   /** The reference vib that participates in in the comparison */
   public Map<String, Object> referenceVibPackage;

   /** The compared vib that participates in the comparison */
   public Map<String, Object> comparedVibPackage;
}
