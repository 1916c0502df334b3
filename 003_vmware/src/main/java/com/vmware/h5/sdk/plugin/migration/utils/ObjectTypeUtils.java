/*
 * Maps an extension element from a plugin's XML manifest to the ObjectType values it applies to.
 * getObjectTypes reads the objectType and folderType metadata, or parses the extended point name
 * when there is no objectType. Each candidate type is then tested against every ObjectType by
 * getApplicableObjectTypes. Virtual machine and VM template are told apart by property constraints
 * in the element's metadata or by variables in matching template instances. For other types,
 * constraint and privilege metadata is only recorded as unsupported in the PluginBuilderConfig,
 * which is the shared state these methods write to.
 */
package com.vmware.h5.sdk.plugin.migration.utils;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.UnsupportedExtensionInfo;
import com.vmware.h5.sdk.plugin.migration.error.PluginManifestError;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ObjectTypeUtils {

    /**
     * Group 1 is the segment after "vsphere.core.". For example, "vsphere.core.host.manage" yields
     * "host", because find() only needs the pattern to match somewhere in the string.
     */
    private static final Pattern OBJECT_TYPE_PATTERN =
            Pattern.compile("vsphere\\.core\\.(\\w+)\\.\\w*");

    public static List<ObjectType> getObjectTypes(Element element,
            String extendedPoint,
            Map<String, List<Element>> templateInstancesMap,
            PluginBuilderConfig pluginBuilderConfig) {

        // The value is a comma-separated list whose pieces are not trimmed, so each piece is
        // compared exactly as written.
        String type = XmlUtils.getLastChildElementNodeValue(element, "metadata", "objectType");
        List<ObjectType> objectTypeList = new ArrayList<>();
        String folderType = XmlUtils.getLastChildElementNodeValue(element, "metadata", "folderType");
        if (!PluginMigrationUtils.isStringEmpty(type)) {
            String[] objectTypes = type.split(",");

            for (String objectTypeVal : objectTypes) {
                if (!PluginMigrationUtils.isStringEmpty(folderType)) {
                    //Looping through folder types here as the folder types might contain a group. eg: [esx, cluster], [cluster]
                    String[] folderTypes = folderType.split(",");
                    for (String folder : folderTypes) {
                        // There is one call per (type, folder) pair, so the result can hold the
                        // same ObjectType more than once, for example when a type is listed twice.
                        objectTypeList.addAll(getApplicableObjectTypes(objectTypeVal,
                                folder, element,
                                templateInstancesMap, false, pluginBuilderConfig));
                    }
                } else {
                    // folderType is empty here, and getApplicableObjectTypes treats an empty
                    // folder type as no folder filter.
                    objectTypeList.addAll(getApplicableObjectTypes(objectTypeVal,
                            folderType, element,
                            templateInstancesMap, false, pluginBuilderConfig));
                }
            }
        } else {
            /*
            In some cases like solution-menu, there is no info about objectType in the extension
            but to get to the webapp, we need to know the objectType there, so using the extendedPoint
            to get that detail.
             */
            if (extendedPoint.startsWith("vsphere.core.")) {
                // Passes isExtensionName as true, so the parsed segment may match an ObjectType's
                // extension name as well as its vSphere name.
                objectTypeList.addAll(getObjectTypeForExtension(extendedPoint,
                        folderType, element, templateInstancesMap, pluginBuilderConfig));
            }
        }

        /*
         * Add action extensions to all the object types in case
         * no object type could be determined.
         */
        if (objectTypeList.isEmpty() && (ExtensionType.ACTIONS.matches(extendedPoint)
                || ExtensionType.ACTIONS_SPECS.matches(extendedPoint))) {
            // Arrays.asList gives a fixed-size list over the values() array, so callers cannot add
            // to this result.
            return Arrays.asList(ObjectType.values());

        }

        return objectTypeList;
    }

    public static List<ObjectType> getObjectTypeForExtension(String extendedPoint, String folderType,
            Element element,
            Map<String, List<Element>> templateInstancesMap,
            PluginBuilderConfig pluginBuilderConfig) {
        Matcher matcher = OBJECT_TYPE_PATTERN.matcher(extendedPoint);
        String type = "";
        if (matcher.find()) {
            type = matcher.group(1);
        }
        // If the pattern does not match, type stays empty and is still compared against every
        // ObjectType.
        return getApplicableObjectTypes(type, folderType, element,
                templateInstancesMap, true, pluginBuilderConfig);
    }

    public static List<ObjectType> getApplicableObjectTypes(String type,
            String folderType,
            Element element,
            Map<String, List<Element>> templateInstancesMap,
            boolean isExtensionName,
            PluginBuilderConfig pluginBuilderConfig) {
        List<ObjectType> matchedObjectTypes = new ArrayList<>();

        for (ObjectType objectType : ObjectType.values()) {
            // An ObjectType is kept when its name matches and either no folder type is given or
            // the folder type equals the "folderType" entry of that ObjectType's metadata.
            if (isObjectTypeMatched(type, isExtensionName, objectType, element,
                    templateInstancesMap, pluginBuilderConfig) && (PluginMigrationUtils
                    .isStringEmpty(folderType) || objectType.getMetadata().get("folderType")
                    .equals(folderType))) {
                matchedObjectTypes.add(objectType);
            }
        }

        return matchedObjectTypes;
    }

    /**
     * Checks whether the given extension type matches the current object type
     *
     * @param type the type taken from the extension
     * @param isExtensionName whether the type is an extension name instead of a vSphere object type
     * @param objectType the object type to match against
     * @param element the extension element
     * @param templateInstanceMap templateInstanceMap
     * @param pluginBuilderConfig pluginBuilderConfig
     * @return true if the current object type matches else false
     */
    private static boolean isObjectTypeMatched(String type,
            boolean isExtensionName,
            ObjectType objectType,
            Element element,
            Map<String, List<Element>> templateInstanceMap,
            PluginBuilderConfig pluginBuilderConfig) {
        // Extension names are tried only when the type came from the extended point; the vSphere
        // name is tried in every case.
        boolean isMatched = (isExtensionName && isExtensionNameMatched(objectType, type))
                || isVsphereNameMatched(objectType, type);

        boolean isVm = (objectType == ObjectType.VIRTUAL_MACHINE);
        boolean isVmTemplate = (objectType == ObjectType.VIRTUAL_MACHINE_TEMPLATE);

        if (isVm || isVmTemplate) {
            // Because of short-circuit evaluation, property conditions are checked only when the
            // name matched. This means the unsupported-constraint recording in
            // isVMTemplateConstraintMatched happens only for matching VM or template candidates.
            return isMatched && matchWithPropertyConditions(element, templateInstanceMap, isVm,
                    pluginBuilderConfig, type);
        }
        // Runs for every non-VM ObjectType, whether or not it matched. put replaces any list
        // already stored under an equal key with a list holding only this element.
        checkAndLogUnsupportedPropertyConditions(element, pluginBuilderConfig, type);

        return isMatched;

    }

    private static boolean isVsphereNameMatched(ObjectType objectType, String type) {
        return objectType.getVSphereName().equals(type);
    }

    private static boolean isExtensionNameMatched(ObjectType objectType, String type) {
        // A "vm" extension name also counts for the template type, and matchWithPropertyConditions
        // then decides between the two.
        return (objectType == ObjectType.VIRTUAL_MACHINE_TEMPLATE && "vm".equals(type))
                || objectType.getExtensionName().equals(type);
    }

    //check isVm or isVmTemplate
    private static boolean matchWithPropertyConditions(Element element,
            Map<String, List<Element>> templateInstancesMap,
            boolean isVm,
            PluginBuilderConfig pluginBuilderConfig,
            String type) {

        String extendedPoint = XmlUtils.getChildElementNodeValue(element, "extendedPoint");

        // For solution menus exactly one of VM and template accepts the element: the template when
        // the constraint says template, the VM otherwise.
        if (extendedPoint.equals(ExtensionType.SOLUTION_MENUS.toString())) {
            boolean isVmTemplateConstraintMatched = isVMTemplateConstraintMatched(element,
                    templateInstancesMap, pluginBuilderConfig, type);
            return (isVm && !isVmTemplateConstraintMatched)
                    || (!isVm && isVmTemplateConstraintMatched);
        } else if (extendedPoint.equals(ExtensionType.ACTIONS.toString())) {
            // Actions are accepted by both VM and template.
            return true;
        }
        // Any other extension point goes to the VM only.
        return isVm;
    }

    private static void checkAndLogUnsupportedPropertyConditions(Element element,
            PluginBuilderConfig pluginBuilderConfig, String type) {

        // Any one of the three nodes is enough for the element to be recorded. The entry is keyed
        // by the type string and the constraints error.
        if (XmlUtils.getLastChildElementNode(element, "metadata", "propertyConditions") != null ||
                XmlUtils.getLastChildElementNode(element, "metadata",
                        "globalPrivileges") != null ||
                XmlUtils.getLastChildElementNode(element, "object", "requiredPrivileges")
                        != null) {
            UnsupportedExtensionInfo extInfo = new UnsupportedExtensionInfo(type,
                    PluginManifestError.CONSTRAINTS_UNSUPPORTED_ERR.getMessage(),
                    PluginManifestError.CONSTRAINTS_UNSUPPORTED_ERR.getErrorCode());

            pluginBuilderConfig.getUnsupportedConditionsMap()
                    .put(extInfo, Collections.singletonList(element));
        }
    }

    private static boolean isVMTemplateConstraintMatched(Element element,
            Map<String, List<Element>> templateInstancesMap,
            PluginBuilderConfig pluginBuilderConfig, String type) {

        // A true result means the element targets VM templates, and false means plain VMs.
        Element metadata = XmlUtils.getLastChildElementNode(element, "metadata");

        if (metadata != null) {
            // Check for ( property ) PropertyConstraint on "isNormalVMOrPrimaryFTVM", "isNormalVM" or "config/template" with Boolean value
            Element propertyConditions = XmlUtils.getChildElement(metadata, "propertyConditions");

            if(propertyConditions != null ) {
                Element nestedConstraints = XmlUtils.getLastChildElementNode(propertyConditions, "com.vmware.data.query.CompositeConstraint", "nestedConstraints");
                List<Element> propertyConstraints = XmlUtils.getChildElements(nestedConstraints, "com.vmware.data.query.PropertyConstraint");

                for (int i = 0 ; i < propertyConstraints.size() ; i++ ) {
                    Element propertyConstraintEl = propertyConstraints.get(i);

                    String propertyName = XmlUtils.getChildElementNodeValue(propertyConstraintEl, "propertyName");

                    if ("isNormalVMOrPrimaryFTVM".equals(propertyName)
                            || "config/template".equals(propertyName)
                            || "isNormalVM".equals(propertyName)) {

                        String comparator = XmlUtils.getChildElementNodeValue(propertyConstraintEl, "comparator");

                        // Only an equals comparison decides. A recognised property with any other
                        // comparator is skipped, and the loop moves on to the next constraint.
                        if ("equals".equalsIgnoreCase(comparator)) {
                            Boolean value = Boolean.valueOf(XmlUtils.getLastChildElementNodeValue(propertyConstraintEl, "comparableValue", "Boolean"));
                            // Boolean.valueOf reads only "true" (in any case) as true, so a
                            // missing value counts as false. config/template = true means
                            // template, while isNormalVM or isNormalVMOrPrimaryFTVM = true means
                            // VM. For example, isNormalVM equals false returns true (template).
                            return  "config/template".equals(propertyName) ? value.booleanValue() : !value.booleanValue();
                        }
                    }
                }

                // Reached when property conditions exist but none of them decided. The element is
                // recorded as unsupported, and the template-instance check below still runs.
                UnsupportedExtensionInfo extInfo = new UnsupportedExtensionInfo(
                        type,
                        PluginManifestError.CONSTRAINTS_UNSUPPORTED_ERR.getMessage(),
                        PluginManifestError.CONSTRAINTS_UNSUPPORTED_ERR.getErrorCode());

                pluginBuilderConfig.getUnsupportedConditionsMap().put(extInfo, Collections.singletonList(element));
            }
        }

        //Check for vapi property ( vApiConstraint ) with Boolean value and comparator EQUALS
        String extensionId = XmlUtils.getAttributeValue(element, "id");

        for (Map.Entry<String, List<Element>> entry : templateInstancesMap.entrySet()) {

            // A map key applies when it is a prefix of the extension id, so more than one entry
            // can be scanned.
            if (extensionId.startsWith(entry.getKey())) {
                List<Element> templateInstances = entry.getValue();
                for (int i = 0 ; i < templateInstances.size(); i++) {
                    Node templatedNode = templateInstances.get(i);
                    NodeList templateChildNodes = templatedNode.getChildNodes();
                    // The flag is reset for each template instance, and child order matters: a
                    // propertyValue variable counts only after a propertyName variable naming
                    // isNormalVM.
                    boolean isNormalVMPropertyPresent = false;
                    for (int j = 0; j < templateChildNodes.getLength(); j++) {
                        Node templateChildNode = templateChildNodes.item(j);

                        if(templateChildNode.getNodeName().equals("variable")) {
                            String name = XmlUtils.getAttributeValue((Element)templateChildNode, "name");
                            String value = XmlUtils.getAttributeValue((Element)templateChildNode, "value");

                            if ("propertyName".equals(name) && "isNormalVM".equals(value)) {
                                isNormalVMPropertyPresent  = true;
                            } else if (isNormalVMPropertyPresent && "propertyValue".equals(name)){
                                // A propertyValue of true means a normal VM, so the method returns
                                // false (VM).
                                return !Boolean.valueOf(value);
                            }
                        }
                    }
                }
            }
        }

        /*
         * If it cannot be found out whether the type is vm or vmTemplate,
         * the extension is created on vm.
         */
        return false;
    }
}
