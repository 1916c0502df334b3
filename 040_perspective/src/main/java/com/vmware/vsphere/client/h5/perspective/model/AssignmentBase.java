/*
 * Models the link between a principal and a perspective, which is referred to only by its id,
 * together with an integer priority. The JSON factory gives a random UUID to an assignment that
 * arrives without an id. compareTo orders assignments by ascending priority. The nested
 * AssignmentReprioritization carries an assignment id and the priority it should move to.
 */
package com.vmware.vsphere.client.h5.perspective.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Data transfer object that define relation between principal and perspective
 * through the perspective id.
 */
public class AssignmentBase implements Identifiable, Comparable<AssignmentBase> {

   private final String id;
   /**
    * Protected, not private, so that Assignment can read it directly in its own getPerspectiveId.
    */
   protected String perspectiveId;
   private Principal assignee;
   private Integer priority;

   protected AssignmentBase(final String id,
                            final String perspectiveId,
                            final Principal assignee,
                            final Integer priority) {
      this.id = id;
      this.perspectiveId = perspectiveId;
      this.assignee = assignee;
      this.priority = priority;
   }

   @JsonCreator
   public static AssignmentBase newAssignmentBase(@JsonProperty("id") final String id,
                                                  @JsonProperty("perspectiveId") final String perspectiveId,
                                                  @JsonProperty("assignee") final Principal assignee,
                                                  @JsonProperty("priority") final Integer priority) {
      // For example, JSON with no "id" field gets a fresh random UUID string, while a given id is
      // kept as is.
      if (id == null) {
         return new AssignmentBase(UUID.randomUUID().toString(), perspectiveId, assignee, priority);
      }

      return new AssignmentBase(id, perspectiveId, assignee, priority);
   }

   @Override
   public String getId() {
      return this.id;
   }

   public String getPerspectiveId() {
      return this.perspectiveId;
   }

   public Principal getAssignee() {
      return this.assignee;
   }

   public Integer getPriority() {
      return this.priority;
   }

   public void setPriority(final Integer priority) {
      this.priority = priority;
   }

   @Override
   public String toString() {
      return String.format("[%s] perspective with id '%s' assigned to assignee '%s' with priority '%d'",
                           getClass().getSimpleName(),
                           getPerspectiveId(),
                           getAssignee(),
                           getPriority());
   }

   @Override
   public int compareTo(AssignmentBase otherAssignmentBase) {
      // A null argument returns 1, so this assignment counts as greater than null.
      if (otherAssignmentBase == null) {
         return 1;
      }

      // Ascending order puts priority 1 before 2; both priorities are unboxed here, so each must
      // be non-null.
      return Integer.compare(getPriority(), otherAssignmentBase.getPriority());
   }

   /**
    * Request body for moving one assignment to a new priority, built by Jackson from the
    * assignmentId and newPriority fields.
    */
   public static class AssignmentReprioritization {

      private String assignmentId;
      private Integer newPriority;

      @JsonCreator
      public AssignmentReprioritization(@JsonProperty("assignmentId") String assignmentId,
                                        @JsonProperty("newPriority") Integer newPriority) {
         this.assignmentId = assignmentId;
         this.newPriority = newPriority;
      }

      public String getAssignmentId() {
         return assignmentId;
      }

      public Integer getNewPriority() {
         return newPriority;
      }
   }

}
