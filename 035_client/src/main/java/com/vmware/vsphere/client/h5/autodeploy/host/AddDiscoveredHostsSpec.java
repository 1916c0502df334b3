/*
 * Request to add discovered hosts to a vCenter. It names the hosts, their target location, host
 * profile, script bundle and image profile, plus a Boolean flag, which may be left null, to skip
 * the image profile signature check.
 */
package com.vmware.vsphere.client.h5.autodeploy.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Specification needed to add a discovered host.
 */
@SuppressWarnings("UnusedDeclaration")
public class AddDiscoveredHostsSpec {
   public String vcGuid;
   public DiscoveredHostIdentifier[] hostsToAdd;
   public ManagedObjectReference location;
   public ManagedObjectReference hostProfile;
   public ManagedObjectReference scriptBundle;

   public URI imageProfile;
   public Boolean skipImageProfileSignatureCheck;
}
