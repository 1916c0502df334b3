package com.vmware.vsphere.client.h5.perspective.mutation;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.perspective.services.PerspectiveService;
import com.vmware.vsphere.client.h5.perspective.spec.AssignmentReprioritizationSpec;
import com.vmware.vsphere.client.h5.perspective.util.PerspectiveUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The mutation provider for perspective modification from the UI.
 * 
 */
public class PerspectiveUiMutationProvider implements MutationProvider {

   private static final Log logger = LogFactory.getLog(PerspectiveUiMutationProvider.class);

   private final PerspectiveService perspectiveService;

   /**
    * Constructor.
    * 
    * @param perspectiveService
    */
   public PerspectiveUiMutationProvider(PerspectiveService perspectiveService) {
      this.perspectiveService = perspectiveService;
   }

   /**
    * Re-prioritizes assignments. The orders of the assignments are updated as
    * per the ordering in the input specification.
    * 
    * @param rootFolderRef
    *           the managed object reference of the root folder.
    * @param assignmentReprioritizationSpec
    *           the re-prioritization specification.
    * @return the result of the re-prioritization.
    */
   public OperationResult apply(ManagedObjectReference rootFolderRef,
         AssignmentReprioritizationSpec assignmentReprioritizationSpec) {
      OperationResult operationResult = new OperationResult();
      // The entity is the root folder reference rather than any single assignment, because the
      // change spans many assignments.
      operationResult.entity = rootFolderRef;
      try {
         // The service's boolean becomes the result, so false comes back with no error set. A null
         // spec throws here, and that exception is caught and returned as a fault.
         operationResult.result =
               perspectiveService
                     .reprioritize(assignmentReprioritizationSpec.assignmentReprioritizations);
      } catch (Exception e) {
         operationResult.error = PerspectiveUtil.getMethodFault(e);
         logger.error(e);
      }
      return operationResult;
   }

}
