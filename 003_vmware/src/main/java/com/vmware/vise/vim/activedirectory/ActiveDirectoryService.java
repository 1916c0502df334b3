package com.vmware.vise.vim.activedirectory;

import com.vmware.af.DomainInfo;
import com.vmware.af.VmAfClient;

/**
 * The Active Directory membership of a node (over the node's authentication
 * framework service).
 */
public class ActiveDirectoryService {
   /**
    * @return the domain the node is joined to
    */
   public DomainInfo getActiveDirectory(String host) {
      return new VmAfClient(host).getDomainInfo();
   }

   /**
    * @param organizationalUnit where the node's account goes; null for the
    *       default
    */
   public void joinActiveDirectory(String host, String domain, String userName, String password,
         String organizationalUnit) {
      new VmAfClient(host).joinActiveDirectory(userName, password, domain, organizationalUnit);
   }

   public void leaveActiveDirectory(String host, String userName, String password) {
      new VmAfClient(host).leaveActiveDirectory(userName, password);
   }
}
