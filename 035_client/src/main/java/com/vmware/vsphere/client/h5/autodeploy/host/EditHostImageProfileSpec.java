package com.vmware.vsphere.client.h5.autodeploy.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Spec with required parameters for adding and/or removing an image profile from a host.
 */
@SuppressWarnings("UnusedDeclaration")
public class EditHostImageProfileSpec {
   /**
    * Associating takes a URI while disassociating takes a managed object reference; either may be
    * null.
    */
   public URI imageProfileToAssociate;
   public ManagedObjectReference imageProfileToDisassociate;
   public Boolean skipImageProfileSignatureCheck;
}
