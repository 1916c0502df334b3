/*
 * Dispatcher that rewrites SOAP actions naming the placeholder vim25 version to the real unstable
 * version ID before DispatcherImpl picks the body handler.
 */
package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vim.binding.vim.version.unstable;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.vmomi.server.BodyHandler;
import com.vmware.vim.vmomi.server.exception.UnsupportedVersionException;
import com.vmware.vim.vmomi.server.impl.DispatcherImpl;
import com.vmware.vim.vmomi.server.session.SessionManager;

public class VcModularityDispatcherImpl extends DispatcherImpl {
   public VcModularityDispatcherImpl(SessionManager sessionManager) {
      super(sessionManager);
   }

   /**
    * We translate the VCDE fake version urn:vim25/x to the equivalent versionID in Vim
    */
   @Override
   public BodyHandler findBodyHandler(String envelopeVersion, String soapAction, String methodNamespace)
         throws UnsupportedVersionException {
      // A prefix match, so "urn:vim25/x" and any longer action starting with it become
      // "urn:vim25/" followed by the version value; other actions pass through unchanged.
      if (soapAction.startsWith("urn:vim25/x")) {
         final versionId unstableVersionID = unstable.class.getAnnotation(versionId.class);
         soapAction = "urn:vim25/" + unstableVersionID.value();
      }
      return super.findBodyHandler(envelopeVersion, soapAction, methodNamespace);
   }
}
