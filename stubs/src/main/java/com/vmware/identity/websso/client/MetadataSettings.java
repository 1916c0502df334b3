// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The identity and service provider configurations known to the web SSO client, by alias. */
public class MetadataSettings {
   private final Map<String, IDPConfiguration> idps = new ConcurrentHashMap<>();
   private final Map<String, SPConfiguration> sps = new ConcurrentHashMap<>();

   public void addIDPConfiguration(IDPConfiguration idp) {
      idps.put(idp.getAlias(), idp);
   }

   public IDPConfiguration getIDPConfiguration(String alias) {
      return alias == null ? null : idps.get(alias);
   }

   public Collection<IDPConfiguration> getAllIDPConfigurations() {
      return new ArrayList<>(idps.values());
   }

   public void addSPConfiguration(SPConfiguration sp) {
      sps.put(sp.getAlias(), sp);
   }

   public SPConfiguration getSPConfiguration(String alias) {
      return alias == null ? null : sps.get(alias);
   }

   public Collection<SPConfiguration> getAllSPConfigurations() {
      return new ArrayList<>(sps.values());
   }

   public void clear() {
      idps.clear();
      sps.clear();
   }
}
