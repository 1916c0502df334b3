package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * The linked groups of manager servers a user session is connected to.
 */
public interface LinkedVcGroupRegistry {
   /**
    * The groups the login connected to.
    */
   interface Utils {
      LinkedVcGroup[] getStartupLinkedVcGroups();

      /**
       * Adds a group the login connected to (to the registry's groups too).
       */
      void addStartupLinkedVcGroup(LinkedVcGroup group);
   }

   /**
    * @return all groups of the session
    */
   LinkedVcGroup[] getLinkedVcGroups();

   /**
    * @return the group that has the server of that guid, null when none has
    */
   LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid);

   void removeLinkedVcGroup(LinkedVcGroup group);

   Utils getUtils();
}
