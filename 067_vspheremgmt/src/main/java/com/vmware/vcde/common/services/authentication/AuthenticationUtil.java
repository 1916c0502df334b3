package com.vmware.vcde.common.services.authentication;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.client.SamlToken;

/**
 * The caller's identity towards a manager server, from the context of the vAPI call being served;
 * handed in by the service that uses the libraries.
 */
public interface AuthenticationUtil {

   /** @return a token acting for the caller on the server */
   SamlToken getActAsToken(ExecutionContext executionContext, String vcServerGuid);

   /** @return the security context of calls made for the caller to the server's vAPI services */
   ExecutionContext.SecurityContext getSamlSecurityContext(ExecutionContext executionContext,
         String vcServerGuid);
}
