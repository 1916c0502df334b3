/*
 * Reads a host's connection state, its authentication store configuration, and its smart card,
 * Active Directory, NFS 4.1 and domain flags, plus the NFS Kerberos user. The flags are boxed
 * Booleans, so each can be null, and readers must check for null before unboxing. The class
 * extends nothing, so it has only these fields and no identifier of its own.
 */
package com.vmware.vsphere.client.h5.host.model.authentiaction;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.AuthenticationStoreInfo;

@QueryBinding("HostSystem")
/**
 * Data model for the authentication services supported by a host
 */
public class AuthenticationServicesData {
   @Property("HostSystem/isHostConnected")
   public Boolean isHostConnected;

   @Property("HostSystem/config/authenticationManagerInfo/authConfig")
   public AuthenticationStoreInfo[] authenticationConfig;

   @Property("HostSystem/capability/smartCardAuthenticationSupported")
   public Boolean isSmartCardAuthenticationSupported;

   @Property("HostSystem/isActiveDirectoryAuthenticationUsed")
   public Boolean isActiveDirectoryAuthenticationUsed;

   @Property("HostSystem/capability/nfs41Supported")
   public Boolean isNfsSupproted;

   @Property("HostSystem/nfsKerberosUser")
   public String nfsKerberosUser;

   @Property("HostSystem/inDomain")
   public Boolean inDomain;

}
