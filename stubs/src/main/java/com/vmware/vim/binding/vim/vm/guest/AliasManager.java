// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Lists mapped aliases only; the library also lists aliases by user and has an X.509 subject type.
 */
public interface AliasManager extends ManagedObject {
   void addAlias(ManagedObjectReference vm, GuestAuthentication auth, String username, boolean mapCert, String base64Cert, GuestAuthAliasInfo aliasInfo);
   void removeAlias(ManagedObjectReference vm, GuestAuthentication auth, String username, String base64Cert, GuestAuthSubject subject);
   GuestMappedAliases[] listMappedAliases(ManagedObjectReference vm, GuestAuthentication auth);

   public static class GuestAuthSubject extends DynamicData {
   }

   public static class GuestAuthNamedSubject extends GuestAuthSubject {
      public String name;

      public String getName() {
         return name;
      }
   }

   public static class GuestAuthAliasInfo extends DynamicData {
      public GuestAuthSubject subject;
      public String comment;
   }

   public static class GuestMappedAliases extends DynamicData {
      public String base64Cert;
      public String username;
      public GuestAuthSubject[] subjects;

      public String getBase64Cert() {
         return base64Cert;
      }

      public GuestAuthSubject[] getSubjects() {
         return subjects;
      }
   }
}
