package com.vmware.vise.store;

import java.util.List;

/**
 * Names the manager servers of the current user's session, where data of the
 * server scope is kept.
 */
public interface PersistenceServerScopeProvider {

   /**
    * @return the instance ids of the session's servers, null when there are none
    */
   List<String> getServerGuids();
}
