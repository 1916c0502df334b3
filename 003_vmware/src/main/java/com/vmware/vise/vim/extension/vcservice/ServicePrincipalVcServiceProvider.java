package com.vmware.vise.vim.extension.vcservice;

import com.vmware.vcenter.apigw.api.sso.ServicePrincipal;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.util.List;

/**
 * Connects the client itself (its service principal) to the VC of this node,
 * e.g. to post events. The caller logs the connection out.
 */
public class ServicePrincipalVcServiceProvider {
   private final VcSource _vcSource;
   private final ServicePrincipal _servicePrincipal;

   public ServicePrincipalVcServiceProvider(VcSource vcSource, ServicePrincipal servicePrincipal) {
      _vcSource = vcSource;
      _servicePrincipal = servicePrincipal;
   }

   /**
    * @return the logged-in connection to the VC of this node (the first VC when
    *       the source does not tell which is local)
    * @throws VcServiceNotFound when the source knows no VC
    * @throws CannotCreateVcServiceException when the VC cannot be connected to or
    *       logged in to
    */
   public VcServiceImpl provide() throws VcServiceNotFound, CannotCreateVcServiceException {
      ServerInfoEx vc = findLocalVc();
      try {
         LoginSpec spec = VcServiceUtil.createVcLoginSpec(vc);
         SamlTokenEx token = _servicePrincipal.getTokenForLocalDomain();
         spec.token = token.getToken();
         spec.privateKey = token.getPrivateKey().orElse(null);
         VcServiceImpl service = new VcServiceImpl(spec);
         service.login();
         return service;
      } catch (Exception e) {
         throw new CannotCreateVcServiceException("Cannot log in to the VC " + vc.serviceUrl, e);
      }
   }

   private ServerInfoEx findLocalVc() throws VcServiceNotFound {
      List<ServerInfoEx> vcs = _vcSource.getVcs();
      if (vcs == null || vcs.isEmpty()) {
         throw new VcServiceNotFound("No VC is known");
      }
      String localGuid = _vcSource.getServiceIdOfLocalVc();
      for (ServerInfoEx vc : vcs) {
         if (vc.serviceGuid != null && vc.serviceGuid.equals(localGuid)) {
            return vc;
         }
      }
      return vcs.get(0);
   }
}
