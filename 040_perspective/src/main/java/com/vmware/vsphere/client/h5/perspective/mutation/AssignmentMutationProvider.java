package com.vmware.vsphere.client.h5.perspective.mutation;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.h5.perspective.dataservice.DataServiceUtil;
import com.vmware.vsphere.client.h5.perspective.model.Assignment;
import com.vmware.vsphere.client.h5.perspective.model.AssignmentBase;
import com.vmware.vsphere.client.h5.perspective.services.PerspectiveService;
import com.vmware.vsphere.client.h5.perspective.spec.RemoveAssignmentSpec;
import com.vmware.vsphere.client.h5.perspective.util.DomainEntityId;
import com.vmware.vsphere.client.h5.perspective.util.PerspectiveUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The mutation provider for assignment CRUD operations.
 */
public class AssignmentMutationProvider implements MutationProvider {

   private static final Log logger = LogFactory.getLog(AssignmentMutationProvider.class);

   private final PerspectiveService perspectiveService;

   /**
    * Constructor.
    * 
    * @param perspectiveService
    */
   public AssignmentMutationProvider(PerspectiveService perspectiveService) {
      this.perspectiveService = perspectiveService;
   }

   /**
    * Saves an assignment.
    * 
    * @param assignmentBase
    *           the assignment for creation/update.
    * @return an {@link OperationResult} indicating whether the operation succeeded or not.
    */
   public OperationResult add(AssignmentBase assignmentBase) {
      // The result is created before the try so that every failure is returned as an error on it
      // instead of being thrown to the caller.
      OperationResult operationResult = new OperationResult();
      try {
         Assignment userFacingAssignment = perspectiveService.saveAssignment(assignmentBase);
         // The entity URI comes from the saved assignment the service returns. If saving fails,
         // this method never sets the entity.
         operationResult.entity = DataServiceUtil.createUri(userFacingAssignment);
         operationResult.result = userFacingAssignment;
      } catch (Exception e) {
         // Any exception, including runtime ones, is turned into a method fault here and logged;
         // nothing propagates.
         operationResult.error = PerspectiveUtil.getMethodFault(e);
         logger.error(e);
      }
      return operationResult;
   }

   /**
    * Deletes an assignment.
    * 
    * @param assignmentUri
    *           the URI of the assignment to be deleted.
    * @param removeAssignmentSpec
    *           a dummy argument, ignored in the implementation.
    * @return an {@link OperationResult} indicating whether the operation succeeded or not.
    */
   @type("Assignment")
   public OperationResult remove(URI assignmentUri, RemoveAssignmentSpec removeAssignmentSpec) {
      OperationResult operationResult = new OperationResult();
      // Bind the entity to the operation result.
      operationResult.entity = assignmentUri;
      try {
         // A null ID means the URI does not map to a domain entity. That case is reported as an
         // IllegalArgumentException fault and the service is not called.
         DomainEntityId domainEntityId = DataServiceUtil.getDomainEntityId(assignmentUri);
         if (domainEntityId == null) {
            logger.error(String.format("Invalid URI '%s'.", assignmentUri));
            // The URI does not represent an assignment
            operationResult.error = PerspectiveUtil.getMethodFault(new IllegalArgumentException());
            return operationResult;
         }
         perspectiveService.deleteAssignment(domainEntityId.getEntityId());
         // This is set to true only after the delete returns without throwing.
         operationResult.result = true;
      } catch (Exception e) {
         operationResult.error = PerspectiveUtil.getMethodFault(e);
         logger.error(e);
      }
      return operationResult;
   }

}
