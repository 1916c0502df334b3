package com.vmware.vsphere.client.h5.perspective.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Data transfer object that define relation between principal and perspective,
 * including the assigned perspective itself.
 */
public class Assignment extends AssignmentBase {

   protected PerspectiveBase perspective;

   /**
    * Create an Assignment with data from an {@link AssignmentBase}
    *
    * @param assignmentBase
    *           the {@link AssignmentBase} from which the data will be
    *           copied
    * @param perspective the {@link PerspectiveBase} assigned to assignment
    */
   public Assignment(final AssignmentBase assignmentBase,
                     final PerspectiveBase perspective) {
      // The perspective id comes from the given perspective, not from assignmentBase. A null
      // perspective leaves both the id and the perspective null.
      super(assignmentBase.getId(),
            perspective != null ? perspective.getId() : null,
            assignmentBase.getAssignee(),
            assignmentBase.getPriority());

      setPerspective(perspective);
   }

   public PerspectiveBase getPerspective() {
      return this.perspective;
   }

   /**
    * Null is ignored, so once a perspective is set it cannot be cleared through this setter.
    */
   public void setPerspective(final PerspectiveBase perspective) {
      if (perspective != null) {
         this.perspective = perspective;
      }
   }

   /**
    * Left out of JSON, so the serialized form carries the nested perspective rather than its id.
    */
   @Override
   @JsonIgnore
   public String getPerspectiveId() {
      return this.perspectiveId;
   }
}
