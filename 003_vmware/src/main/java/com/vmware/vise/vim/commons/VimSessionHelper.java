package com.vmware.vise.vim.commons;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.vcservice.VcService;

import javax.servlet.http.HttpSession;

/**
 * {@link VimSessionUtil} as an object, so that its users can be given another
 * one.
 */
public class VimSessionHelper {
   private static final VimSessionHelper INSTANCE = new VimSessionHelper();

   public static VimSessionHelper getInstance() {
      return INSTANCE;
   }

   public LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      return VimSessionUtil.getLinkedVcGroupRegistry();
   }

   public LinkedVcGroupRegistry getLinkedVcGroupRegistry(HttpSession session) {
      return VimSessionUtil.getLinkedVcGroupRegistry(session);
   }

   /**
    * @return the registry the session had, null when it had none
    */
   public LinkedVcGroupRegistry removeLinkedVcGroupRegistry(HttpSession session) {
      return (LinkedVcGroupRegistry) SessionUtil.removeData(LinkedVcGroupRegistryImpl.SESSION_KEY,
            session);
   }

   public VcService getService(String serviceGuid) {
      return VimSessionUtil.getService(serviceGuid);
   }
}
