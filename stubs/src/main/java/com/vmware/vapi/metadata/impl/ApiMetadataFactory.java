// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.FieldInfo;
import com.vmware.vapi.metadata.FingerprintResult;
import com.vmware.vapi.metadata.GenericTypeInfo;
import com.vmware.vapi.metadata.MetadataClientException;
import com.vmware.vapi.metadata.MetadataType;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PackageInfo;
import com.vmware.vapi.metadata.PrimitiveType;
import com.vmware.vapi.metadata.PrimitiveTypeInfo;
import com.vmware.vapi.metadata.ReferenceTypeInfo;
import com.vmware.vapi.metadata.ServiceInfo;
import com.vmware.vapi.metadata.StructureInfo;
import com.vmware.vapi.metadata.TypeInfo;
import com.vmware.vapi.metadata.metamodel.Component;

/**
 * Makes the {@link ApiMetadata} of a set of metadata providers: a component's metadata is what the
 * provider of the metamodel service ({@link Component}, service id
 * {@code com.vmware.vapi.metadata.metamodel.component}) answers to {@code get} of the component, its
 * authorization metadata what the provider of the privilege service
 * ({@code com.vmware.vapi.metadata.privilege.component}) answers; without a filter, the components are
 * those the metamodel service lists ({@code list}). A component's metadata, e.g. as the answers of the
 * inventory objects {@code com.vmware.vapi.metadata.metamodel.component:<component>} and
 * {@code com.vmware.vapi.metadata.privilege.component:<component>}:
 * <pre>
 * metamodel:  { "packages": [ { "structures": [ structure ], "services": [ { "identifier": "a.b.service",
 *                 "structures": [ structure ], "operations": [ { "identifier": "op", "params": [ field ] } ] } ] } ] }
 *   structure: { "identifier": "a.b.struct", "fields": [ field ] }
 *   field:     { "name": "f", "type": type, "resource_type": "type of an id field",
 *                "resource_type_holder": "field holding it", "has_fields_of": "a.b.struct" }
 *   type:      "a.b.struct" | "STRUCTURE" | { "optional" | "list" | "map": element (of a map: value) type }
 * privileges: { "a.b.service.op": { "privileges": [ "on the operation" ], "params": { "f.g": [ "on f.g" ] } } }
 * </pre>
 * A component's fingerprint is that of its metadata. A component that the metamodel service does not
 * know is an error; one without privilege metadata has no {@link MetadataType#AUTHORIZATION}.
 */
public class ApiMetadataFactory {
   private static final String METAMODEL = "com.vmware.vapi.metadata.metamodel.component";
   private static final String PRIVILEGE = "com.vmware.vapi.metadata.privilege.component";

   public ApiMetadata getApiMetadata(Map<Class<? extends Service>, ApiProvider> providers) {
      ApiProvider metamodel = providers.get(Component.class);
      ApiProvider privileges = providers.get(com.vmware.vapi.metadata.privilege.Component.class);
      return new ApiMetadata() {
         @Override
         public Map<String, FingerprintResult> getFingerprint(Set<String> componentIdFilter) {
            Map<String, FingerprintResult> result = new LinkedHashMap<>();
            getComponentInfo(componentIdFilter).forEach((component, info) -> result.put(component,
                  info.getErrors().isEmpty() ? new FingerprintResult(info.getComponentInfo().getFingerprint(), null)
                        : new FingerprintResult(null, info.getErrors().get(0))));
            return result;
         }

         @Override
         public Map<String, ComponentInfoResult> getComponentInfo(Set<String> componentIdFilter) {
            Map<String, ComponentInfoResult> result = new LinkedHashMap<>();
            Set<String> components = componentIdFilter;
            if (components == null) {
               components = texts(call(metamodel, METAMODEL, "list", null));
            }
            for (String component : components) {
               try {
                  DataValue model = call(metamodel, METAMODEL, "get", component);
                  if (!(model instanceof StructValue)) {
                     throw new MetadataClientException("No metadata of component " + component);
                  }
                  DataValue authz = privileges != null ? call(privileges, PRIVILEGE, "get", component) : null;
                  StructValue operations = authz instanceof StructValue ? (StructValue) authz : null;
                  ComponentInfo info = new ComponentInfo(Integer.toHexString(Objects.hash(model.toString(),
                        String.valueOf(authz))), packages((StructValue) model, operations));
                  result.put(component, new Result(info, operations != null ? EnumSet.of(MetadataType.AUTHORIZATION)
                        : EnumSet.noneOf(MetadataType.class), Collections.emptyList()));
               } catch (MetadataClientException e) {
                  result.put(component, new Result(null, EnumSet.noneOf(MetadataType.class), List.of(e)));
               }
            }
            return result;
         }
      };
   }

   /** The output of an operation of a metadata service (an unset one as null); its error is thrown. */
   private static DataValue call(ApiProvider provider, String service, String operation, String component) {
      if (provider == null) {
         throw new MetadataClientException("No provider of " + service);
      }
      StructValue input = new StructValue("operation-input");
      if (component != null) {
         input.setField("component_id", new StringValue(component));
      }
      List<MethodResult> results = new ArrayList<>();
      provider.invoke(service, operation, input, new ExecutionContext(), new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
         }

         @Override
         public void setResult(MethodResult result) {
            results.add(result);
         }

         @Override
         public void setError(RuntimeException error) {
            throw error;
         }
      });
      if (results.isEmpty() || !results.get(0).success()) {
         throw new MetadataClientException(service + "." + operation + " of component " + component + " failed: "
               + (results.isEmpty() ? "no result" : results.get(0).getError()));
      }
      DataValue output = results.get(0).getOutput();
      if (output instanceof OptionalValue) {
         return ((OptionalValue) output).isSet() ? ((OptionalValue) output).getValue() : null;
      }
      return output;
   }

   private static Set<PackageInfo> packages(StructValue model, StructValue privileges) {
      Set<PackageInfo> packages = new LinkedHashSet<>();
      for (StructValue pkg : structs(model, "packages")) {
         Set<ServiceInfo> services = new LinkedHashSet<>();
         for (StructValue service : structs(pkg, "services")) {
            String serviceId = service.getString("identifier");
            Set<OperationInfo> operations = new LinkedHashSet<>();
            for (StructValue operation : structs(service, "operations")) {
               String operationId = operation.getString("identifier");
               DataValue needed = privileges != null ? privileges.getField(serviceId + "." + operationId) : null;
               Map<String, Set<String>> params = new LinkedHashMap<>();
               if (needed instanceof StructValue && ((StructValue) needed).getField("params") instanceof StructValue) {
                  StructValue paths = (StructValue) ((StructValue) needed).getField("params");
                  paths.getFieldNames().forEach(path -> params.put(path, texts(paths.getField(path))));
               }
               operations.add(new OperationInfo(serviceId, operationId, fields(operation, "params"),
                     needed instanceof StructValue ? texts(((StructValue) needed).getField("privileges")) : null,
                     needed instanceof StructValue ? params : null));
            }
            services.add(new ServiceInfo(serviceId, structures(service), operations));
         }
         packages.add(new PackageInfo(structures(pkg), services));
      }
      return packages;
   }

   private static Set<StructureInfo> structures(StructValue holder) {
      Set<StructureInfo> structures = new LinkedHashSet<>();
      for (StructValue structure : structs(holder, "structures")) {
         structures.add(new StructureInfo(structure.getString("identifier"), fields(structure, "fields")));
      }
      return structures;
   }

   private static List<FieldInfo> fields(StructValue holder, String member) {
      List<FieldInfo> fields = new ArrayList<>();
      for (StructValue field : structs(holder, member)) {
         fields.add(new FieldInfo(field.getString("name"), type(field.getField("type")),
               text(field, "resource_type"), text(field, "resource_type_holder"), text(field, "has_fields_of")));
      }
      return fields;
   }

   private static TypeInfo type(DataValue type) {
      if (type instanceof StringValue) {
         String name = ((StringValue) type).getValue();
         return PrimitiveType.STRUCTURE.name().equals(name) ? new PrimitiveTypeInfo(PrimitiveType.STRUCTURE)
               : new ReferenceTypeInfo(name);
      }
      if (!(type instanceof StructValue)) {
         return null;
      }
      StructValue generic = (StructValue) type;
      if (generic.getField("map") != null) {
         return new GenericTypeInfo(false, true, null, type(generic.getField("map")));
      }
      return new GenericTypeInfo(generic.getField("optional") != null, false,
            type(generic.getField(generic.getField("optional") != null ? "optional" : "list")), null);
   }

   private static List<StructValue> structs(StructValue holder, String member) {
      List<StructValue> structs = new ArrayList<>();
      if (holder.getField(member) instanceof ListValue) {
         for (DataValue element : (ListValue) holder.getField(member)) {
            structs.add((StructValue) element);
         }
      }
      return structs;
   }

   private static Set<String> texts(DataValue list) {
      Set<String> texts = new LinkedHashSet<>();
      if (list instanceof ListValue) {
         ((ListValue) list).forEach(text -> texts.add(((StringValue) text).getValue()));
      }
      return texts;
   }

   private static String text(StructValue holder, String member) {
      return holder.getField(member) instanceof StringValue ? holder.getString(member) : null;
   }

   /** The metadata of a component, or the error met fetching it. */
   private static final class Result implements ComponentInfoResult {
      private final ComponentInfo info;
      private final EnumSet<MetadataType> types;
      private final List<MetadataClientException> errors;

      Result(ComponentInfo info, EnumSet<MetadataType> types, List<MetadataClientException> errors) {
         this.info = info;
         this.types = types;
         this.errors = errors;
      }

      @Override
      public List<MetadataClientException> getErrors() {
         return errors;
      }

      @Override
      public ComponentInfo getComponentInfo() {
         return info;
      }

      @Override
      public EnumSet<MetadataType> getMetadataTypes() {
         return types;
      }
   }
}
