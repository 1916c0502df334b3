package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Container for the different type of messages generated when validating
 * an image profile
 *
 */
@data
public class ImageProfileValidationData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Each array holds the messages for one category of validation problem.
    */
   public String[] notBootableMessages;

   public String[] dependenciesUnfulfilled;

   public String[] packageConflicts;

   public String[] packageObsoletions;

   public String[] acceptanceLevelProblems;

   public String[] extensibilityProblems;

   public String[] overlayProblems;
}
