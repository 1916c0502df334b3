package com.vmware.vise.vim.security.sso;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

import java.net.URI;

/**
 * Gives the SSO administration of the objects of some type (e.g. the servers
 * of a deployment).
 */
public interface SsoServiceProvider {
   /**
    * @return the current user's administration of the object's SSO server
    */
   SsoAdminService getAdminService(URI serverReference, SsoDomain ssoDomain) throws Exception;
}
