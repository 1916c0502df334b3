/*
 * Registers mutation provider objects with MutationServiceImpl and calls the service with specs
 * and targets to see which provider method answers. The tests show what decides the dispatch: the
 * operation name, the class of the spec, the target's type when a method has @type, and for
 * property mutations a mapped property path with a path parameter. When nothing matches, the
 * service does not throw. It sets an UnsupportedOperationException as the result's error, or, for
 * mutateProperty, returns the exception itself.
 */
package com.vmware.vise.data.mutation.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.common.PathParam;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.data.uri.impl.ResourceTypeResolverRegistryImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MutationServiceImplTest {

   /**
    * This spec class selects the provider methods. Every provider copies its name into the result
    * it returns.
    */
   public static class HostRenameSpec {
      public String name;
   }

   /**
    * No provider has a method for this class, so every call with it goes unserved.
    */
   public static class UnservedSpec {
   }

   /** A provider written like the project's, with the older result type for apply. */
   public static class HostMutationProvider implements MutationProvider {
      /**
       * Returns the older core.model OperationResult, but the service hands back the mutation
       * OperationResult with the same entity and result, as the last test reads.
       */
      public com.vmware.vise.core.model.OperationResult apply(ManagedObjectReference host,
            HostRenameSpec spec) {
         com.vmware.vise.core.model.OperationResult result =
               new com.vmware.vise.core.model.OperationResult();
         result.entity = host;
         result.result = "renamed to " + spec.name;
         return result;
      }

      /**
       * An empty or null name is reported as an error inside the result, not thrown.
       */
      public ValidationResult validate(ManagedObjectReference host, HostRenameSpec spec) {
         ValidationResult result = new ValidationResult();
         result.entity = host;
         if (spec.name == null || spec.name.isEmpty()) {
            result.error = new IllegalArgumentException("The name is empty");
         }
         return result;
      }
   }

   /** A provider with a deferred, a multi-entity and a property mutation. */
   public static class HostSettingsProvider implements MutationProvider {
      /**
       * The schedule given as mutate's extra argument arrives as the third parameter. The result
       * joins the two names: esx-b at nightly.
       */
      public OperationResult applyDeferred(ManagedObjectReference host, HostRenameSpec spec,
            ScheduledTaskSpec schedule) {
         OperationResult result = new OperationResult();
         result.result = spec.name + " at " + schedule.name;
         return result;
      }

      /**
       * One empty slot per target: two targets give an array of two nulls.
       */
      public OperationResult[] removeOnMultiEntity(ManagedObjectReference[] hosts, HostRenameSpec spec) {
         return new OperationResult[hosts.length];
      }

      /**
       * The pattern {nic}.label binds the first path segment to nic, so vmk0.label gives nic vmk0.
       * The value map arrives as the second argument.
       */
      @MutationMapping(type = "HostSystem", property = "{nic}.label")
      public OperationResult applyLabel(ManagedObjectReference host, Map<String, Object> value,
            @PathParam("nic") String nic) {
         OperationResult result = new OperationResult();
         result.result = nic + "=" + value.get("label");
         return result;
      }
   }

   /** Two providers of one spec and target class that differ by the type of their targets. */
   public static class DomainProvider implements MutationProvider {
      /**
       * Serves only targets whose type is sso:DomainManager.
       */
      @type("sso:DomainManager")
      public OperationResult remove(URI domain, HostRenameSpec spec) {
         OperationResult result = new OperationResult();
         result.result = "domain " + spec.name;
         return result;
      }
   }

   public static class AnyProvider implements MutationProvider {
      public OperationResult remove(URI any, HostRenameSpec spec) {
         OperationResult result = new OperationResult();
         result.result = "any " + spec.name;
         return result;
      }

      /**
       * Limited to sso:ConfigurationManager, so apply on a DomainManager target finds no method.
       */
      @type("sso:ConfigurationManager")
      public OperationResult apply(URI configuration, HostRenameSpec spec) {
         return new OperationResult();
      }
   }

   @Test
   void dispatchesOnTheTypeOfTheTargetThenToAnUntypedMethod() {
      DataServiceExtensionRegistryImpl registry =
            new DataServiceExtensionRegistryImpl(new MetadataServiceRegistryImpl(), null);
      registry.registerObjectReferenceAdapter(URI.class, new ResourceTypeResolverRegistryImpl());
      // Given a reference service so that each target's type can be matched against @type. The
      // other tests use the no-argument constructor with ManagedObjectReference targets.
      MutationServiceImpl service = new MutationServiceImpl(new ObjectReferenceServiceImpl(registry));
      // AnyProvider is registered first, yet the typed method still wins for a domain target, so
      // registration order does not decide.
      service.register(new AnyProvider());
      service.register(new DomainProvider());
      URI domain = DefaultUriSchemeUtil.createUri("sso:DomainManager", "g-1");
      // Same id as domain but another type, so only the type tells the two providers apart.
      URI user = DefaultUriSchemeUtil.createUri("sso:User", "g-1");
      HostRenameSpec spec = new HostRenameSpec();
      spec.name = "AA:BB";

      assertEquals("domain AA:BB", service.remove(domain, spec).result);
      assertEquals("any AA:BB", service.remove(user, spec).result);
      // a method for another type of target does not serve
      assertTrue(service.apply(domain, spec).error instanceof UnsupportedOperationException);
   }

   @Test
   void dispatchesTheDeferredMultiEntityAndPropertyMutations() {
      MutationServiceImpl service = new MutationServiceImpl();
      service.register(new HostSettingsProvider());
      ManagedObjectReference host = new ManagedObjectReference("HostSystem", "host-1", "vc-1");
      HostRenameSpec spec = new HostRenameSpec();
      spec.name = "esx-b";
      ScheduledTaskSpec schedule = new ScheduledTaskSpec();
      schedule.name = "nightly";

      // mutate takes the method name, the target, the spec and one extra argument, here the
      // schedule.
      assertEquals("esx-b at nightly",
            ((OperationResult) service.mutate("applyDeferred", host, spec, schedule)).result);
      assertArrayEquals(new OperationResult[2],
            (Object[]) service.mutate("removeOnMultiEntity", new Object[] { host, host }, spec, null));
      // The arguments are operation, target, type, property path, null, then the value. Operation
      // apply reaches applyLabel through its @MutationMapping.
      assertEquals("vmk0=mgmt", ((OperationResult) service.mutateProperty("apply", host, "HostSystem",
            "vmk0.label", null, Collections.singletonMap("label", "mgmt"))).result);
      // No validate method is mapped for this property, so the exception comes back as the return
      // value.
      assertTrue(service.mutateProperty("validate", host, "HostSystem", "vmk0.label", null,
            Collections.emptyMap()) instanceof UnsupportedOperationException);
   }

   @Test
   void dispatchesEachCallToTheProviderMethodOfTheSpecClass() {
      MutationServiceImpl service = new MutationServiceImpl();
      service.register(new HostMutationProvider());
      ManagedObjectReference host = new ManagedObjectReference("HostSystem", "host-1", "vc-1");
      HostRenameSpec spec = new HostRenameSpec();
      spec.name = "esx-a";

      OperationResult applied = service.apply(host, spec);
      assertSame(host, applied.entity);
      assertEquals("renamed to esx-a", applied.result);
      assertNull(applied.error);

      // With an empty name, validate reports an error and still names the host as its entity.
      spec.name = "";
      ValidationResult validated = service.validate(host, spec);
      assertSame(host, validated.entity);
      assertTrue(validated.error instanceof IllegalArgumentException);

      // Even an unserved call carries the target as its entity.
      OperationResult unserved = service.apply(host, new UnservedSpec());
      assertSame(host, unserved.entity);
      assertTrue(unserved.error instanceof UnsupportedOperationException);
   }
}
