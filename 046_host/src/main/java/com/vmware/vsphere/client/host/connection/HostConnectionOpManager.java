package com.vmware.vsphere.client.host.connection;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.host.connection.api.HostConnectionStateSpec;
import com.vmware.vsphere.client.host.impl.HostMutationProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connects (reconnects) and disconnects hosts. Both entry points return results with the host
 * as entity; failures are reported through the results' error rather than thrown.
 */
public class HostConnectionOpManager {

   private static final Log _logger = LogFactory.getLog(HostMutationProvider.class);

   private static final String CONNECTION_STATE_PROPERTY = "runtime.connectionState";

   public static OperationResult applyConnectionOp(ManagedObjectReference hostRef,
         HostConnectionStateSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
         if (spec.connectionOpType == HostConnectionStateSpec.ConnectionOpType.connect) {
            // Without a connect spec the host is reconnected with its last known settings.
            result.task = host.reconnect(spec.connectSpec, null);
         } else if (spec.connectionOpType == HostConnectionStateSpec.ConnectionOpType.disconnect) {
            result.task = host.disconnect();
         }
         // The host call only starts a task, so the effect is flagged as delayed.
         result.effect = new OperationEffect();
         result.effect.isDelayed = true;
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * One result per host, in the order of the given hosts: its result is true when the requested
    * operation applies to the host's current connection state (connect: the host is not
    * connected; disconnect: the host is not disconnected). A failed read of the states is the
    * error of every result.
    */
   public static ValidationResult[] validateOnMultiEntity(DataService dataService,
         ManagedObjectReference[] hostRefs, HostConnectionStateSpec spec) {
      ValidationResult[] results = new ValidationResult[hostRefs.length];
      Map<Object, Object> statesByHost = new HashMap<Object, Object>();
      Exception error = null;
      try {
         PropertyValue[] states = QueryUtil.getProperties(dataService, hostRefs,
               new String[] { CONNECTION_STATE_PROPERTY });
         if (states != null) {
            for (PropertyValue state : states) {
               statesByHost.put(state.resourceObject, state.value);
            }
         }
      } catch (Exception ex) {
         _logger.error("Error reading the connection state of hosts", ex);
         error = MixedUtil.getMethodFault(ex);
      }

      for (int i = 0; i < hostRefs.length; i++) {
         ValidationResult result = new ValidationResult();
         result.entity = hostRefs[i];
         if (error != null) {
            result.error = error;
         } else {
            Object state = statesByHost.get(hostRefs[i]);
            if (spec.connectionOpType == HostConnectionStateSpec.ConnectionOpType.connect) {
               result.result = !HostSystem.ConnectionState.connected.equals(state);
            } else {
               result.result = !HostSystem.ConnectionState.disconnected.equals(state);
            }
         }
         results[i] = result;
      }
      return results;
   }
}
