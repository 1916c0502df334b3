package com.vmware.vsphere.client.h5.perspective.services;

import com.vmware.vsphere.client.h5.perspective.model.Assignment;
import com.vmware.vsphere.client.h5.perspective.model.AssignmentBase;
import com.vmware.vsphere.client.h5.perspective.model.Perspective;
import com.vmware.vsphere.client.h5.perspective.model.PerspectiveBase;
import com.vmware.vsphere.client.h5.perspective.model.UiRestriction;

/**
 * The interface for objects capable of managing perspectives and assignments.
 * 
 */
public interface PerspectiveService {

   /**
    * Saves a perspective.
    * 
    * @param perspective
    *           the perspective to save.
    * @return the perspective.
    * @throws Exception 
    *            If an error occurs saving the perspective.
    */
   PerspectiveBase savePerspective(PerspectiveBase perspective) throws Exception;

   /**
    * Updates a perspective.
    * 
    * @param perspective
    *           the updated perspective.
    * @return the updated perspective.
    * @throws Exception
    *            When there is a problem updating the perspective.
    */
   PerspectiveBase updatePerspective(PerspectiveBase perspective) throws Exception;

   /**
    * Save an assignment.
    * 
    * @param assignmentBase
    *           the assignment to save.
    * @return the saved assignment.
    * @throws Exception
    *            when the assignment cannot be saved.
    */
   Assignment saveAssignment(AssignmentBase assignmentBase) throws Exception;

   /**
    * Re-prioritizes an array of assignments.
    * 
    * @param assignmentReprioritizations
    *           the assignment re-prioritizations.
    * @return true if successful, false otherwise.
    * @throws Exception
    *            when there is an error condition with re-prioritization.
    */
   boolean reprioritize(
         AssignmentBase.AssignmentReprioritization[] assignmentReprioritizations) throws Exception;

   /**
    * Loads all perspectives for administration purposes.
    * 
    * @throws Exception
    *            when there is an error condition with loading perspectives.
    */
   Perspective[] loadAllPerspectives() throws Exception;
   
   /**
    * Loads all assignments for administration purposes.
    * 
    * @throws Exception
    *            when there is an error condition with loading assignments.
    */
   Assignment[] loadAllAssignments() throws Exception;

   /**
    * Loads a perspective for the given assignee.
    * 
    * @param assignee
    *           the assignee.
    * @return the perspective that matches the assignment for the given assignee.
    * @throws Exception
    *            when there is an error condition with loading perspective for the given assignee.
    */
   PerspectiveBase loadPerspectiveForAssignee(String assignee) throws Exception;

   /**
    * Loads ui restriction for the given assignee.
    * 
    * @param assignee
    *           the assignee.
    * @return the ui restriction for the given assignee.
    * @throws Exception
    *            when there is an error condition with loading ui restriction for the given assignee.
    */
   UiRestriction loadUiRestrictionForAssignee(String assignee) throws Exception;
   
   /**
    * Loads a perspective by ID.
    * 
    * @param perspectiveId
    *           the ID of the perspective to load.
    * @return the loaded perspective.
    * @throws Exception
    *            when there is an error condition with loading the perspective.
    */
   PerspectiveBase loadPerspective(String perspectiveId) throws Exception;

   /**
    * Deletes a perspective.
    * 
    * @param perspectiveId
    *           the ID of the perspective to delete.
    * @throws Exception
    *            when there is an error condition with the deletion of the specified perspective.
    */
   void deletePerspective(String perspectiveId) throws Exception;

   /**
    * Deletes an assignment.
    * 
    * @param assignmentId
    *           the ID of the assignment to delete.
    * @throws Exception
    *            when there is an error condition with the deletion of the specified assignment.
    */
   void deleteAssignment(String assignmentId) throws Exception;

}
