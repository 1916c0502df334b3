package com.vmware.vsphere.client.navigator.impl;

import com.vmware.cdc.vcenter.ResourceChange;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.VapiUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.messaging.CdcProcessor;
import com.vmware.vise.vim.commons.messaging.NavTreeUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;
import com.vmware.vsphere.client.iconslabels.IconsLabelsPropertyProviderAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process Resource updates/CDC messages for NavTree.
 */
public class NavTreeUpdatesProcessor
                                     implements
                                     CdcProcessor<NavTreeUpdate> {

   private static final Log _logger = LogFactory
         .getLog(NavTreeUpdatesProcessor.class);
   // to process icon and label property changes
   private IconsLabelsPropertyProviderAdapter iconLabelAdapter;

   private static final String CHILD_ENTITY = "childEntity";
   private static final String VM_PROP = "vm";
   private static final String NAME_PROPERTY = "name";
   private static final String RESOURCE_POOL_PROPERTY = "resourcePool";
   private static final String HOST_PROPERTY = "host";

   private static final String PORTGROUP_PROPERTY = "portgroup";
   private static final String PARENT_PROPERTY = "parent";
   private static final String PARENT_FOLDER_PROPERTY = "parentFolder";
   /**
    * split takes a regex, and a bare "[" is an unclosed character class that throws
    * PatternSyntaxException, so the bracket is escaped.
    */
   private static final String ESCAPED_BRACKET = "\\[";
   /**
    * Simple class names such as "ComputeResource", compared against
    * ManagedObjectReference.getType().
    */
   private static final String COMPUTE_RESOURCE = ComputeResource.class
         .getSimpleName();
   private static final String VIRTUAL_MACHINE = VirtualMachine.class
         .getSimpleName();

   // map prop >> icon prop for each type we support
   private Map<String, Map<String, String>> iconProps;
   // map prop >> label prop for each type we support
   private Map<String, Map<String, String>> labelProps;

   public NavTreeUpdatesProcessor(
         IconsLabelsPropertyProviderAdapter iconLabelAdapter) {
      this.iconLabelAdapter = iconLabelAdapter;
      this.iconProps = new HashMap<>();
      this.labelProps = new HashMap<>();
      // Must run after both maps are created, since it fills them.
      this.initProperties();
   }

   /**
    * Our backend properties do not always match icon/label properties, so
    * changed object properties are translated to icon/label properties.
    */
   private void initProperties() {
      // HOST specific
      Map<String, String> hostLabelProps = new HashMap<>();
      hostLabelProps.put("runtime", "runtime.inMaintenanceMode");
      this.labelProps.put("HostSystem", hostLabelProps);
      Map<String, String> vmProps = new HashMap<>();
      vmProps.put("config.ftinfo.role", "ftRole");

      this.iconProps.put("VirtualMachine", vmProps);

      // for host, object property name is runtime, icon property is
      // runtime.inMaintenanceMode
      Map<String, String> iconProperties = new HashMap<>();
      iconProperties.put("runtime", "runtime.inMaintenanceMode");
      this.iconProps.put("HostSystem", iconProperties);

      HashMap<String, String> vAppProperties = new HashMap<>();
      vAppProperties.put(
            "summary.vAppState",
            "powerState");

      vAppProperties.put(
            "summary.suspended",
            "isSuspended");

      // a change of the whole summary field
      vAppProperties.put("summary", "isSuspended");

      vAppProperties.put("summary", "powerState");
      this.iconProps.put("VirtualApp", vAppProperties);

      HashMap<String, String> dvportGroupProperties = new HashMap<>();
      dvportGroupProperties.put(
            "isUplinkPortgroup",
            "tag");
      this.iconProps.put("DistributedVirtualPortgroup", dvportGroupProperties);
      // Wrapped only after every put above; any later write to iconProps throws
      // UnsupportedOperationException.
      this.iconProps = Collections.unmodifiableMap(this.iconProps);
   }

   @Override
   public PartialUpdate<NavTreeUpdate> process(
         final List<ResourceChange> changes) {

      PartialUpdate<NavTreeUpdate> update = PartialUpdate.empty();

      // Null or empty input returns an empty update, never null.
      if ((changes == null) || changes.isEmpty()) {
         return update;
      }

      // store id's of child's properties for each parent
      Map<ManagedObjectReference, Set<String>> childsProperties = new HashMap<>();
      // store a set of Parents, so then request all properties for each parent
      Set<ManagedObjectReference> parents = new HashSet<>();
      // store a set of objects for which we received properties, then request
      // all properties for each of them
      Set<ManagedObjectReference> propertiesChanged = new HashSet<>();
      // Set of entities where name is changed
      Set<ManagedObjectReference> nameChanged = new HashSet<ManagedObjectReference>();

      for (ResourceChange change : changes) {

         Object target = change.getResource();

         // If the resource id is not an ManagedObjectReference, then use VAPI urn and
         // put it to the updates
         ManagedObjectReference parentChange = null;
         // String ids are turned into VAPI URIs for the outgoing item, and parentChange stays
         // null, so only MORs go through the deduplicating sets.
         if (target instanceof String) {
            target = VapiUriSchemeUtil.createUri(
                  change.getResourceType(),
                  (String) change.getResource());
         } else if (target instanceof ManagedObjectReference) {
            parentChange = (ManagedObjectReference) target;
         }

         // handle creations
         if (change.getKind() == ResourceChange.Kind.CREATE) {

            // A created MOR is queued in a set, so several creations under one batch send one
            // parent item each; compute resources send none.
            if (parentChange != null) {
               // skip compute resources on create
               if (COMPUTE_RESOURCE.equals(parentChange.getType())) {
                  continue;
               }
               parents.add(parentChange);
            } else {
               // URI targets get their item right away, with no deduplication.
               update.updates.add(createParentUpdate(target));
            }
         }
         // handle deletions
         else if (change.getKind() == ResourceChange.Kind.DELETE) {
            // Deletions are added immediately for both MOR and URI targets.
            update.updates.add(createObjectDeleted(target));
         } // end deletions
         // handle updates
         else if (change.getKind() == ResourceChange.Kind.UPDATE) {
            // we support only MOs
            if (target instanceof ManagedObjectReference) {
               // Property updates are handled only for MOR targets; URI targets are ignored here.
               addUpdates(
                     update,
                     change,
                     (ManagedObjectReference) target,
                     childsProperties,
                     parents,
                     propertiesChanged,
                     nameChanged);
            }
         }
         // it should never be any other kind...
         else {
            _logger
                  .error("[LiveRefresh] NavTree error: Unknown kind: "
                        + change.getKind());
         }
      } // end iteration over the changes

      // Items added inside the loop come first, then parent, children and properties items, in
      // that order. Because these come from sets and a map, each target gets at most one item of
      // each kind per batch.
      for (ManagedObjectReference target : parents) {
         update.updates.add(createParentUpdate(target));
      }

      for (Map.Entry<ManagedObjectReference, Set<String>> parentProperties : //
      childsProperties.entrySet()) {
         update.updates.add(createChildrenUpdate(parentProperties));

      }

      for (ManagedObjectReference target : propertiesChanged) {
         // A target in nameChanged gets the variant with the extra true flag.
         update.updates.add(createPropertiesUpdate(target, nameChanged));
      }
      return update;
   }

   private PartialUpdateItem<NavTreeUpdate> createParentUpdate(
         final Object res) {
      NavTreeUpdate updateToTheParent = new NavTreeUpdate(2);
      return PartialUpdateItem.of(updateToTheParent, res);
   }

   private PartialUpdateItem<NavTreeUpdate> createChildrenUpdate(
         Map.Entry<ManagedObjectReference, Set<String>> parentProperties) {
      NavTreeUpdate updateChilds = new NavTreeUpdate(1);
      updateChilds.childrenProperties = parentProperties.getValue().toArray(new String[] {});
      return PartialUpdateItem.of(updateChilds, parentProperties.getKey());
   }

   private PartialUpdateItem<NavTreeUpdate> createObjectDeleted(
         final Object target) {
      NavTreeUpdate updateDelete = new NavTreeUpdate(3);
      return PartialUpdateItem.of(updateDelete, target);
   }

   private PartialUpdateItem<NavTreeUpdate> createPropertiesUpdate(
         final Object target,
         final Set<ManagedObjectReference> nameChanged) {
      if (nameChanged.contains(target)) {
         NavTreeUpdate updateProperties = new NavTreeUpdate(0, true);
         return PartialUpdateItem.of(updateProperties, target);
      } else {
         NavTreeUpdate updateProperties = new NavTreeUpdate(0);
         return PartialUpdateItem.of(updateProperties, target);
      }
   }

   private void addUpdates(
         final PartialUpdate<NavTreeUpdate> update,
         final ResourceChange change,
         final ManagedObjectReference target,
         final Map<ManagedObjectReference, Set<String>> childsProperties,
         final Set<ManagedObjectReference> parents,
         final Set<ManagedObjectReference> propertiesChanged,
         final Set<ManagedObjectReference> nameChanged) {
      List<String> props = (List<String>) (List) change.getProperties();
      // An update without a property list changes nothing in the tree.
      if ((props == null) || props.isEmpty()) {
         return;
      }

      String resourceType = change.getResourceType();

      for (String prop : props) {
         // A name change always refreshes the object and marks it; the child and parent checks
         // below do not apply to "name".
         if (NAME_PROPERTY.equals(prop)) {
            propertiesChanged.add(target);
            nameChanged.add(target);
         } else {
            // translate the property name first, then check if it is a
            // label change
            String basicProperty = translateLabel(
                  resourceType,
                  prop);
            if (iconLabelAdapter.isLabelProperty(
                  resourceType,
                  basicProperty)) {
               // update the object's properties if a label property changed
               propertiesChanged.add(target);
            } else {
               // or if changed property is icon related
               basicProperty = translateIcon(resourceType, prop);
               if (iconLabelAdapter.isIconProperty(
                     resourceType,
                     basicProperty)) {
                  // update the object's properties if an icon property
                  // changed
                  propertiesChanged.add(target);
               }
            }

            // collect changed child properties of container objects
            String type = target.getType();
            // VMs and compute resources never collect child properties, even when a property
            // matches the prefixes.
            boolean isVmOrComputeResource = VIRTUAL_MACHINE.equals(type) ||
                  COMPUTE_RESOURCE.equals(type);
            if (!isVmOrComputeResource) {
               // Prefix match, so indexed paths such as "childEntity[2]" qualify, and so does any
               // property that starts with these words, for example "vmFolder".
               if (prop.startsWith(RESOURCE_POOL_PROPERTY)
                     || prop.startsWith(VM_PROP)
                     || prop.startsWith(CHILD_ENTITY)
                     || prop.startsWith(HOST_PROPERTY)
                     || prop.startsWith(PORTGROUP_PROPERTY)) {
                  Set<String> parentProps = childsProperties.get(target);
                  if (parentProps == null) {
                     parentProps = new HashSet<>();
                     childsProperties.put(
                           target,
                           parentProps);
                  }
                  // Drops the index so all entries collapse to one name, e.g. "childEntity[2]"
                  // becomes "childEntity".
                  String propertyWithoutIndex = prop.split(ESCAPED_BRACKET)[0];
                  parentProps.add(propertyWithoutIndex);
               }
            }
            // resourcePool counts as a parent change only for VMs; for other types it is handled
            // only as a child property above.
            if (PARENT_PROPERTY.equals(prop)
                  || PARENT_FOLDER_PROPERTY.equals(prop)
                  || (RESOURCE_POOL_PROPERTY.equals(prop)
                        && VIRTUAL_MACHINE.equals(target.getType()))) {
               ManagedObjectReference parent = extractUpdatedObject(
                     target,
                     prop);
               if (parent != null) {
                  parents.add(parent);
               }
            }
         }

      } // end iteration over props
   } // end addUpdates()

   /**
    * Returns the object whose parent update should be sent for the changed
    * property, or null to skip it. For a compute resource whose parent
    * changed, the first host is used when it has one.
    */
   private ManagedObjectReference extractUpdatedObject(
         final ManagedObjectReference target,
         final String prop) {
      ManagedObjectReference res = target;
      if (COMPUTE_RESOURCE.equals(target.getType())) {
         // For a compute resource, only a parent change passes, and it is reported through the
         // first host. Any other property returns null and is skipped.
         if (PARENT_PROPERTY.equals(prop)) {
            try {
               // The lookup may throw; the failure is logged and this item is dropped, while the
               // rest of the batch is still sent.
               ManagedObjectReference[] hosts = ((ComputeResource) ManagedObjectUtil
                     .getManagedObject(target)).getHost();
               // use the host only if CR has one
               if ((hosts != null) && (hosts.length > 0)) {
                  res = hosts[0];
               }
            } catch (Exception e2) {
               _logger.error(
                     "Error getting host:",
                     e2);
               res = null; // filter it out!
            }

         } else {
            res = null; // filter it out!
         }
      }
      return res;
   }

   private String translateLabel(
         String resourceType,
         String prop) {
      return translateFrom(
            resourceType,
            prop,
            labelProps);
   }

   private String translateIcon(
         String resourceType,
         String prop) {
      return translateFrom(
            resourceType,
            prop,
            iconProps);
   }

   /**
    * Returns prop unchanged when the type or the property has no mapping. For example,
    * ("HostSystem", "runtime") gives "runtime.inMaintenanceMode" and ("HostSystem", "name") gives
    * "name".
    */
   private String translateFrom(
         String resourceType,
         String prop,
         Map<String, Map<String, String>> source) {
      Map<String, String> resTypeMaps = source.get(resourceType);
      if (resTypeMaps == null) {
         return prop;
      }
      String translatedValue = resTypeMaps.get(prop);
      if (translatedValue == null) {
         return prop;
      }
      return translatedValue;
   }

}
