/*
 * Answers every query for a single vCenter under the "cls-enterprise" profile, using the instance
 * UUID of the credential store's default service locator. As a result, list holds one entry, the
 * next vCenter is the current one, and datastores are reported as not accessible to all servers.
 */
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vsphere.vcde.vspheremgmt.session.auth.VcCredentialStore;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-enterprise")
@Service("vcenterServersInfo")
public class VcenterServersInfoImpl implements VcenterServersInfo {

   @Autowired
   VcCredentialStore vcCredentialStore;

   @Override
   public boolean areDatastoresAccessibleToAllServers() {
      return false;
   }

   @Override
   public String getNextVcenter(String currentVcenterId) {
      return getCurrentVcenter();
   }

   @Override
   public Set<String> list() {
      return Collections.singleton(vcCredentialStore.getDefaultServiceLocator().getInstanceUuid());
   }

   @Override
   public boolean hasVcenter(String serverGuid) {
      // A null serverGuid yields false, because equals is called on the stored UUID.
      return vcCredentialStore.getDefaultServiceLocator().getInstanceUuid().equals(serverGuid);
   }

   @Override
   public String getCurrentVcenter() {
      return vcCredentialStore.getDefaultServiceLocator().getInstanceUuid();
   }
}
