/*
 * Perspective plus the assignments that point to it, built by copying a base perspective's id,
 * name, description and disabled extension ids.
 */
package com.vmware.vsphere.client.h5.perspective.model;

/**
 * Expanded perspective data transfer object that include list of assignments related to it.
 */
public class Perspective extends PerspectiveBase {

   private AssignmentBase[] assignments;

   public Perspective(final PerspectiveBase perspectiveBase,
                      final AssignmentBase[] assignments) {
      // Turning the set back into an array lets the base constructor make its own HashSet copy,
      // and a null set stays null.
      super(perspectiveBase.getId(),
            perspectiveBase.getName(),
            perspectiveBase.getDescription(),
            perspectiveBase.getDisabledExtensionIds() == null ? null
                  : perspectiveBase.getDisabledExtensionIds().toArray(new String[0]));

      this.assignments = assignments;
   }

   public AssignmentBase[] getAssignments() {
      return this.assignments;
   }
}
