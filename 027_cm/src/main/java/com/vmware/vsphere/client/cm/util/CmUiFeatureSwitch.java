package com.vmware.vsphere.client.cm.util;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.vapi.VapiConnectionManagerRegistry;

import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * A feature switch used to choose between old and new UX.
 */
public class CmUiFeatureSwitch {
   private final VapiConnectionManagerRegistry<String> _vmonConnectionRegistry;
   private final ObjectReferenceService _objectReferenceService;

   public CmUiFeatureSwitch(VapiConnectionManagerRegistry<String> vmonConnectionRegistry,
         ObjectReferenceService objectReferenceService) {
      Validate.notNull(objectReferenceService);
      Validate.notNull(vmonConnectionRegistry);

      _vmonConnectionRegistry = vmonConnectionRegistry;
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Checks if the underlying server for some service supports the new UX.
    */
   public boolean useVmonForService(URI serviceRef) {
      // The type check runs only when assertions are enabled. Otherwise any URI is accepted, and
      // the server id is read from it as is.
      assert (CmReferenceUtil.isReferenceOfType(serviceRef,
            "cm:Service", _objectReferenceService));

      // Server name is encoded in the reference
      return _vmonConnectionRegistry.getConnectionManager(CmReferenceUtil.getServerId(serviceRef)) != null;
   }

   /**
    * The new UX is chosen when a vmon connection manager is registered for the server; this is the
    * same rule as useVmonForService, but takes the name directly.
    */
   public boolean useVmonForHost(String serverName) {
      return _vmonConnectionRegistry.getConnectionManager(serverName) != null;
   }
}
