/*
 * Runs vMon service operations on behalf of the CM layer: start, stop and restart, and changing a
 * service's startup type. Both apply overloads split the target URI into a service ID and a host
 * name, resolve the host to a node ID through the linked vCenter group registry, and send the vAPI
 * call to that node. Each returns an OperationResult that carries the target URI, with any
 * expected vAPI error stored in its error field instead of thrown. An unknown enum value or a host
 * that cannot be resolved raises an exception to the caller.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidElementConfiguration;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.services.Service;
import com.vmware.vcenter.services.ServiceTypes;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.cm.ServiceOperationSpec;
import com.vmware.vsphere.client.cm.ServiceStartupTypeSpec;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;

import java.net.URI;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * Provide access to VMon service for service control functionality (ex. start, stop, restart)
 */
public class VmonServiceControlProvider {

   /**
    * Static and not final, so tests can swap it; it is shared by every instance.
    */
   @VisibleForTesting
   static VimSessionHelper vimSessionHelper = VimSessionHelper.getInstance();

   private final Service _vmon;

   public VmonServiceControlProvider(Service vmon) {
      Validate.notNull(vmon);
      _vmon = vmon;
   }

   public OperationResult apply(URI target, ServiceOperationSpec spec) {
      String serviceId = CmReferenceUtil.getId(target);
      String hostName = CmReferenceUtil.getServerId(target);
      // If the host cannot be resolved, this throws UnsupportedOperationException before any
      // result exists, so the caller gets an exception and not an OperationResult.
      String nodeId = findNodeIdByHostName(hostName);
      // The node ID set in the invocation config sends the call to that node's vMon, not the local
      // one.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);

      OperationResult result = new OperationResult();
      result.entity = target;

      try {
         switch (spec.operation) {
            case START:
               _vmon.start(serviceId, invConfig);
               break;
            case STOP:
               _vmon.stop(serviceId, invConfig);
               break;
            case RESTART:
               _vmon.restart(serviceId, invConfig);
               break;
            default:
               // This exception is not one of the caught types, so it escapes apply.
               throw new UnsupportedOperationException(
                     "Unknown runtime state: " + spec.operation);
         }
      } catch (NotFound | NotAllowedInCurrentState e) {
         // Only these two vAPI errors are turned into a result; entity is still the target, so the
         // caller can tell which service failed.
         result.error = e;
      }

      return result;
   }

   public OperationResult apply(URI target, ServiceStartupTypeSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = target;

      ServiceTypes.UpdateSpec vmonSpec = new ServiceTypes.UpdateSpec();

      ServiceTypes.StartupType newStartupType;
      // Maps the client enum one-to-one onto the vAPI StartupType; an unknown value throws here,
      // before node lookup or any remote call.
      switch (spec.type) {
         case AUTOMATIC:
            newStartupType = ServiceTypes.StartupType.AUTOMATIC;
            break;
         case MANUAL:
            newStartupType = ServiceTypes.StartupType.MANUAL;
            break;
         case DISABLED:
            newStartupType = ServiceTypes.StartupType.DISABLED;
            break;
         default:
            throw new IllegalStateException("Unrecognized startup type: " + spec.type);
      }
      vmonSpec.setStartupType(newStartupType);

      String serviceId = CmReferenceUtil.getId(target);
      String hostName = CmReferenceUtil.getServerId(target);
      String nodeId = findNodeIdByHostName(hostName);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);

      try {
         // The update spec carries only the startup type.
         _vmon.update(serviceId, vmonSpec, invConfig);
      } catch (NotFound | InvalidArgument | InvalidElementConfiguration
            | NotAllowedInCurrentState e) {
         // These four vAPI errors are returned in the result; any other exception from update
         // propagates.
         result.error = e;
      }

      return result;
   }

   @Nonnull
   private String findNodeIdByHostName(@Nonnull String hostName) {
      Validate.notNull(hostName);
      LinkedVcGroupRegistry linkedVcGroupRegistry = vimSessionHelper.getLinkedVcGroupRegistry();
      LinkedVcGroup[] linkedVcGroups = linkedVcGroupRegistry.getLinkedVcGroups();
      if (linkedVcGroups == null) {
         throw new UnsupportedOperationException(
               String.format("Cannot find node id for host '%s' because the LinkedVcGroups are null.",
                     hostName));
      }
      for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         String nodeId = linkedVcGroup.findNodeIdByHostName(hostName);
         if (nodeId != null) {
            return nodeId;
         }
      }
      throw new UnsupportedOperationException(
            String.format("Cannot find node id for host '%s' because couldn't find matching service endpoint.",
                  hostName));
   }
}
