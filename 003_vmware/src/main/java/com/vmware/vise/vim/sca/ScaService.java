package com.vmware.vise.vim.sca;

import com.vmware.vim.binding.sca.ServiceInstance;
import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * A connection to the service control agent of a node (its services, their
 * configuration and control), each call signed with a token given as the
 * request context of the stubs.
 */
public class ScaService {
   private static final ManagedObjectReference SERVICE_INSTANCE =
         new ManagedObjectReference("ScaServiceInstance", "ServiceInstance");

   private final Client _client;
   private final RequestContextImpl _requestContext;

   public ScaService(Client client, RequestContextImpl requestContext) {
      _client = client;
      _requestContext = requestContext;
   }

   public Client getVmomiClient() {
      return _client;
   }

   public ServiceInstanceContent getServiceContent() {
      ServiceInstance instance = getManagedObject(SERVICE_INSTANCE);
      return instance.retrieveServiceInstanceContent();
   }

   /**
    * @return the stub of the agent's object
    */
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
      Class<?> type = ManagedObjectUtil.getType(ref);
      if (type == null) {
         throw new IllegalArgumentException("Not a managed object type: " + ref.getType());
      }
      ManagedObject stub = _client.createStub((Class<? extends ManagedObject>) type, ref);
      ((Stub) stub)._setRequestContext(_requestContext);
      return (T) stub;
   }
}
