package com.vmware.vsphere.client.h5.perspective.mutation;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.h5.perspective.dataservice.DataServiceUtil;
import com.vmware.vsphere.client.h5.perspective.model.PerspectiveBase;
import com.vmware.vsphere.client.h5.perspective.services.PerspectiveService;
import com.vmware.vsphere.client.h5.perspective.spec.RemovePerspectiveSpec;
import com.vmware.vsphere.client.h5.perspective.util.DomainEntityId;
import com.vmware.vsphere.client.h5.perspective.util.PerspectiveUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The mutation provider for perspective CRUD operations.
 */
public class PerspectiveMutationProvider implements MutationProvider {

   private static final Log logger = LogFactory.getLog(PerspectiveMutationProvider.class);

   private final PerspectiveService perspectiveService;

   /**
    * Constructor.
    * 
    * @param perspectiveService
    */
   public PerspectiveMutationProvider(PerspectiveService perspectiveService) {
      this.perspectiveService = perspectiveService;
   }

   /**
    * Saves a perspective.
    * 
    * @param perspective
    *           the perspective for saving.
    * @return the result of the save operation.
    */
   public OperationResult add(PerspectiveBase perspective) {
      OperationResult operationResult = new OperationResult();
      // The entity is built from the input perspective before saving, so it is set even when the
      // save fails.
      operationResult.entity = DataServiceUtil.createUri(perspective);
      try {
         // The result is whatever the service returned, not the input object.
         PerspectiveBase persistedPerspective = perspectiveService.savePerspective(perspective);
         operationResult.result = persistedPerspective;
      } catch (Exception e) {
         operationResult.error = PerspectiveUtil.getMethodFault(e);
         logger.error(e);
      }
      return operationResult;
   }

   /**
    * Updates a perspective.
    * 
    * @param perspectiveUri
    *           the URI of the perspective.
    * @param perspective
    *           the perspective for updating.
    * @return the result of the update operation.
    */
   @type("Perspective")
   public OperationResult apply(URI perspectiveUri, PerspectiveBase perspective) {
      OperationResult operationResult = new OperationResult();
      // The URI is only bound as the entity. The update itself is driven by the perspective
      // argument; the URI is not passed to the service.
      operationResult.entity = perspectiveUri;
      try {
         operationResult.result = perspectiveService.updatePerspective(perspective);
      } catch (Exception e) {
         operationResult.error = PerspectiveUtil.getMethodFault(e);
         logger.error(e);
      }
      return operationResult;
   }

   /**
    * Deletes a perspective.
    * 
    * @param perspectiveUri
    *           the URI of the perspective to delete.
    * @param dummySpec
    *           dummy argument, ignored in the implementation.
    * @return the result of the deletion operation.
    */
   @type("Perspective")
   public OperationResult remove(URI perspectiveUri, RemovePerspectiveSpec dummySpec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = perspectiveUri;
      try {
         // A null ID means the URI does not map to a domain entity. It is reported as an
         // IllegalArgumentException fault without calling the service.
         DomainEntityId domainEntityId = DataServiceUtil.getDomainEntityId(perspectiveUri);
         if (domainEntityId == null) {
            logger.error(String.format("Invalid URI '%s'.", perspectiveUri));
            // The URI does not represent a perspective
            operationResult.error = PerspectiveUtil.getMethodFault(new IllegalArgumentException());
            return operationResult;
         }
         perspectiveService.deletePerspective(domainEntityId.getEntityId());
         // This is set to true only after the delete returns without throwing.
         operationResult.result = true;
      } catch (Exception e) {
         operationResult.error = PerspectiveUtil.getMethodFault(e);
         logger.error(e);
      }
      return operationResult;
   }

}
