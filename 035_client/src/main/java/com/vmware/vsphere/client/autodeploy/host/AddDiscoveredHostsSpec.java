package com.vmware.vsphere.client.autodeploy.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Use this class as a data object for sending information to the server that
 * some discovered hosts to be added to vCenter.
 */
@data
public class AddDiscoveredHostsSpec extends DataObjectImpl {

   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

   public String vcGuid;

   public DiscoveredHostIdentifier[] hostsToAdd;

   /**
    * The image profile is given as a URI, while location and host profile are managed object
    * references.
    */
   public URI imageProfile;

   /**
    * Boolean rather than boolean, so it may be null as well as true or false.
    */
   public Boolean skipImageProfileSignatureCheck;

   public ManagedObjectReference location;

   public ManagedObjectReference hostProfile;

}
