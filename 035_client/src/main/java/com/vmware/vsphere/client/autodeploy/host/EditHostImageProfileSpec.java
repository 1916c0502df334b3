package com.vmware.vsphere.client.autodeploy.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Use this class as a data object for sending information to the server
 * about editing the image profile of a host.
 * The editable properties are image profile and skipping signature check flag.
 */
@data
public class EditHostImageProfileSpec extends DataObjectImpl {

   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The profile to associate is given as a URI, while the one to disassociate is a managed object
    * reference.
    */
   public URI imageProfileToAssociate;
   public ManagedObjectReference imageProfileToDisassociate;
   public Boolean skipImageProfileSignatureCheck;
}
