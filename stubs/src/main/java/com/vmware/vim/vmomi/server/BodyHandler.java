// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.session.Session;

/** Handles the body of a request of one API version. */
public interface BodyHandler {

   void handleBody(DeserializedRequest deserializedRequest, Request request, Response response, Session session,
         ChainedProcessingStep<Activation, Activation> nextStep,
         ChainedProcessingStep<Activation, Activation> completionStep) throws ManagedObjectNotFound;
}
