package com.vmware.vise.data.mutation.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;

import org.junit.jupiter.api.Test;

class MutationServiceImplTest {

   public static class HostRenameSpec {
      public String name;
   }

   public static class UnservedSpec {
   }

   /** A provider written like the project's, with the older result type for apply. */
   public static class HostMutationProvider implements MutationProvider {
      public com.vmware.vise.core.model.OperationResult apply(ManagedObjectReference host,
            HostRenameSpec spec) {
         com.vmware.vise.core.model.OperationResult result =
               new com.vmware.vise.core.model.OperationResult();
         result.entity = host;
         result.result = "renamed to " + spec.name;
         return result;
      }

      public ValidationResult validate(ManagedObjectReference host, HostRenameSpec spec) {
         ValidationResult result = new ValidationResult();
         result.entity = host;
         if (spec.name == null || spec.name.isEmpty()) {
            result.error = new IllegalArgumentException("The name is empty");
         }
         return result;
      }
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

      spec.name = "";
      ValidationResult validated = service.validate(host, spec);
      assertSame(host, validated.entity);
      assertTrue(validated.error instanceof IllegalArgumentException);

      OperationResult unserved = service.apply(host, new UnservedSpec());
      assertSame(host, unserved.entity);
      assertTrue(unserved.error instanceof UnsupportedOperationException);
   }
}
