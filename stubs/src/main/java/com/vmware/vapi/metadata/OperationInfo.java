// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** An operation: its parameters and the privileges it needs, on itself and on its parameters by path. */
public class OperationInfo {
   private final String serviceIdentifier;
   private final String identifier;
   private final List<FieldInfo> parameters;
   private final Set<String> privileges;
   private final Map<String, Set<String>> parameterPrivileges;

   public OperationInfo(String serviceIdentifier, String identifier, List<FieldInfo> parameters,
         Set<String> privileges, Map<String, Set<String>> parameterPrivileges) {
      this.serviceIdentifier = serviceIdentifier;
      this.identifier = identifier;
      this.parameters = parameters;
      this.privileges = privileges;
      this.parameterPrivileges = parameterPrivileges;
   }

   public String getServiceIdentifier() {
      return serviceIdentifier;
   }

   public String getIdentifier() {
      return identifier;
   }

   public List<FieldInfo> getParameters() {
      return parameters;
   }

   public Set<String> getPrivileges() {
      return privileges;
   }

   public Map<String, Set<String>> getParameterPrivileges() {
      return parameterPrivileges;
   }
}
