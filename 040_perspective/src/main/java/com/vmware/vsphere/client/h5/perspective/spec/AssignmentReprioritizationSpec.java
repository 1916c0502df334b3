package com.vmware.vsphere.client.h5.perspective.spec;

import com.vmware.vsphere.client.h5.perspective.model.AssignmentBase;

/**
 * Helper object that get posted to the server for updating the priorities for the passed assignments.
 *
 */
public class AssignmentReprioritizationSpec {

   /**
    * The array of all the assignment reprioritizations that need to be executed. This array
    * should contain different AssignmentReprioritization per perspective.
    */
   public AssignmentBase.AssignmentReprioritization[] assignmentReprioritizations;

}
