/*
 * Extends the shared server description with per-server connection state (session key, service
 * instance reference, content, peer servers, error code and trust anchor) and returns a typed copy
 * through clone.
 */
package com.vmware.vsphere.client.usersession;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerInfoEx extends ServerInfo implements Cloneable {
   private static final Log _logger = LogFactory.getLog(ServerInfoEx.class);
   
   // This is not meant to be redistributed across the nodes, and will be cached locally per node
   public transient Class<?> vmodlVersion = null;
   /**
    * Volatile fields let a value written by one thread be seen by other threads reading the same
    * instance without locking.
    */
   public volatile String sessionKey = null;
   public volatile ManagedObjectReference serviceInstance = null;
   public volatile Object content = null;
   /**
    * Transient, so peers are left out of Java serialization; the default is an immutable empty
    * list, so it must be replaced, not added to.
    */
   public transient List<ServerInfoEx> peers = Collections.emptyList();
   public volatile String errorCode = "noError";
   public volatile String sslTrustAnchor = null;
   
   @Override
   public ServerInfoEx clone() {
      try {
         // Implementing Cloneable lets the superclass clone succeed, so the catch below is not
         // expected to run.
         return (ServerInfoEx) super.clone();
      } catch (CloneNotSupportedException e) {
         // should not occur
         _logger.error("ServerInfo clone failed ", e);
         throw new RuntimeException(e);
      }
   }
}
