/*
 * Session-cookie-preserving VMOMI body handler: before the standard body processing runs, the
 * request's session cookie and its path are copied onto the response. Both constructors feed the
 * superclass; the shorter one passes null for the signature validator.
 */
package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.DeserializedRequest;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.impl.BodyHandlerImpl;
import com.vmware.vim.vmomi.server.security.RequestSignatureValidator;
import com.vmware.vim.vmomi.server.session.Session;

/**
 * Body handler that carries the session cookie of the request over to the response.
 */
public class VcModularityBodyHandlerImpl extends BodyHandlerImpl {
   /**
    * Passes every argument to BodyHandlerImpl unchanged.
    */
   public VcModularityBodyHandlerImpl(VmodlVersion vmodlVersion, AdapterServer adapterServer,
         VmodlContext vmodlContext, RequestSignatureValidator signValidator) {
      super(vmodlVersion, adapterServer, vmodlContext, signValidator);
   }

   public VcModularityBodyHandlerImpl(VmodlVersion vmodlVersion, AdapterServer adapterServer,
         VmodlContext vmodlContext) {
      // Delegates to the four-argument constructor with a null validator.
      this(vmodlVersion, adapterServer, vmodlContext, null);
   }

   /* (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.impl.BodyHandlerImpl#handleBody
    *          (com.vmware.vim.vmomi.server.DeserializedRequest,
    *           com.vmware.vim.vmomi.server.common.Request,
    *           com.vmware.vim.vmomi.server.common.Response,
    *           com.vmware.vim.vmomi.server.session.Session,
    *           com.vmware.vim.vmomi.server.common.ChainedProcessingStep,
    *           com.vmware.vim.vmomi.server.common.ChainedProcessingStep)
    */
   @Override
   public void handleBody(DeserializedRequest deserializedRequest, Request request, Response response,
           Session session, ChainedProcessingStep<Activation, Activation> nextStep,
           ChainedProcessingStep<Activation, Activation> completionStep) throws ManagedObjectNotFound {
      // Copy the session cookie and its path from the request onto the response.
      response.setSessionCookie(request.getSessionCookie());
      // The path is copied along with the cookie so the response carries both request values.
      response.setSessionCookiePath(request.getSessionCookiePath());

      // The cookie fields are set before delegating, so they are already on the response while the
      // superclass handles the body and chains to nextStep and completionStep.
      super.handleBody(deserializedRequest, request, response, session, nextStep, completionStep);
   }
}
