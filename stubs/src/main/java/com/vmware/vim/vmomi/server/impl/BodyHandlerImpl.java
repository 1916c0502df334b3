// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.BodyHandler;
import com.vmware.vim.vmomi.server.DeserializedRequest;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.security.RequestSignatureValidator;
import com.vmware.vim.vmomi.server.session.Session;

/** The body handler of one API version: hands the call of a request to the next step. */
public class BodyHandlerImpl implements BodyHandler {

   private final VmodlVersion version;
   private final AdapterServer adapterServer;

   public BodyHandlerImpl(VmodlVersion version, AdapterServer adapterServer, VmodlContext context,
         RequestSignatureValidator signatureValidator) {
      this.version = version;
      this.adapterServer = adapterServer;
   }

   @Override
   public void handleBody(DeserializedRequest deserializedRequest, Request request, Response response,
         Session session, ChainedProcessingStep<Activation, Activation> nextStep,
         ChainedProcessingStep<Activation, Activation> completionStep) throws ManagedObjectNotFound {
      nextStep.process(new Activation(request, deserializedRequest.getMethod(), deserializedRequest.getTarget(),
            deserializedRequest.getArguments()));
   }
}
