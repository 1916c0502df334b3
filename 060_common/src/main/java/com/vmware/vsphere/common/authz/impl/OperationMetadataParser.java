package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.metadata.FieldInfo;
import com.vmware.vapi.metadata.GenericTypeInfo;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PrimitiveType;
import com.vmware.vapi.metadata.PrimitiveTypeInfo;
import com.vmware.vapi.metadata.ReferenceTypeInfo;
import com.vmware.vapi.metadata.StructureInfo;
import com.vmware.vapi.metadata.TypeInfo;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.common.authz.MetadataUnavailableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that extracts the privileges that need to be validated for
 * an operation.
 */
public class OperationMetadataParser
{

    /**
     * Parses the parameter privilege paths of one operation into per-type ParamPrivilegeInfo
     * lists, walking nested structure metadata.
     */
    private static final Logger logger = LoggerFactory.getLogger(OperationMetadataParser.class);
    /**
     * Target operation metadata
     */
    private final OperationInfo operationInfo;
    /**
     * The name of the operation input structure
     */
    private final String operationInputName;
    /**
     * StructureInfo map by name. This will contain all StructureInfo
     * for the structures involved in the 'operationInfo' parameters.
     * It will be used to retrieve metadata for nested structures
     */
    private final Map<String, StructureInfo> structureInfoMap;

    /**
     * The result of this utility class.
     */
    private final Map<String, List<ParamPrivilegeInfo>> paramPrivilegeInfo = new HashMap<>();

    public OperationMetadataParser(OperationInfo operationInfo,
            String operationInputName,
            Map<String, StructureInfo> structureInfoMap) {
        this.operationInfo = operationInfo;
        this.operationInputName = operationInputName;
        this.structureInfoMap = structureInfoMap;
    }

    /**
     * From the current type (structure) name and field name, append a {@link ParamPrivilegeInfo}
     * to the {@link #paramPrivilegeInfo} map.
     * Note that for fields that have a Map type, the type name of the provided field will be
     * appended with the name of the field, e.g. verify-affinity-rules - affinityRule.
     * This is done in order to be able to distinguish the field when iterating.
     *
     * @param typeName the name of the type (structure) that holds the field
     * @param fieldName the name of the field, possibly with a map indicator
     * @param fieldInfos the fields of the current type
     * @param privileges the privileges that need to be validated for the provided field
     * @param indParser parser for the optional Map indicator ('#key' or '#value') of the field
     */
    void processFieldInfo(String typeName,
            String fieldName,
            List<FieldInfo> fieldInfos,
            Set<String> privileges,
            MapIndicatorParser indParser) {
        // A field carrying "#key" or "#value" is looked up by its name without the indicator.
        if (indParser.hasMapIndicator()) {
            fieldName = indParser.getStrippedFieldName();
        }
        FieldInfo fieldInfo = findFieldInfoByName(fieldName, fieldInfos);
        // A field absent from the current structure adds no entry and raises no error.
        if (fieldInfo == null) {
            return;
        }


        ParamPrivilegeInfo paramInfo = null;
        if (indParser.hasMapIndicator()) {
            // will throw an exception if field is not a Map type
            checkAndGetTypeForMap(fieldInfo.getType());

            // Map entries go under "<type>-<field>", apart from the structure's own fields. For
            // example, "rules#key" in type "Spec" is stored under "Spec-rules" with param name
            // "key".
            typeName = typeName + "-" + fieldName;
            paramInfo = new ParamPrivilegeInfo(indParser.getIndicator(),
                    fieldInfo.getIdentifierType(), fieldInfo.getIdentifierTypeHolder(), privileges);
        } else {
            paramInfo = new ParamPrivilegeInfo(fieldName, fieldInfo.getIdentifierType(),
                    fieldInfo.getIdentifierTypeHolder(), privileges);
        }
        // Entries are appended, never merged, so a field named by two paths gets two entries.
        if (!this.paramPrivilegeInfo.containsKey(typeName)) {
            this.paramPrivilegeInfo.put(typeName, new LinkedList<ParamPrivilegeInfo>());
        }
        this.paramPrivilegeInfo.get(typeName).add(paramInfo);
    }

    /**
     * Validates that the provided field is of Map type, either directly or wrapped in optional.
     *
     * @param type TypeInfo of the field
     * @return GenericTypeInfo of the provided field if its values can be retrieved,
     * otherwise throws an exception
     */
    private GenericTypeInfo checkAndGetTypeForMap(TypeInfo type) {
        if (type instanceof GenericTypeInfo) {
            GenericTypeInfo genericType = (GenericTypeInfo) type;
            if (genericType.isMap()) {
                return genericType;
            }
            // An optional is accepted only when its element is a map.
            if (genericType.isOptional() && genericType.getElementType() instanceof GenericTypeInfo
                    && ((GenericTypeInfo) genericType.getElementType()).isMap()) {
                return (GenericTypeInfo) genericType.getElementType();
            }
        }
        throw new ConfigurationException("Detected map indicator (#key or #value) but"
                + "the type of the respective field is not a Map one: " + type);
    }

    /**
     * Process the field, will traverse GenericTypes like Set or Optional.
     *
     * @param fieldInfo The FieldInfo
     * @param fieldType The current TypeInfo for the field
     * @return The StructureInfo for currently processed type
     */
    StructureInfo processFieldType(FieldInfo fieldInfo, TypeInfo fieldType) {
        // if structure - lookup the metadata for it
        if (fieldType instanceof ReferenceTypeInfo) {
            ReferenceTypeInfo fieldStructInfo = (ReferenceTypeInfo) fieldType;
            return findStructureMetadata(fieldStructInfo.getName());
        } else if (fieldType instanceof GenericTypeInfo) {
            // handles Optional/Set/etc. (i.e. element type != null) and Map (value type must be processed)
            GenericTypeInfo fieldGenericType = (GenericTypeInfo) fieldType;
            if (fieldGenericType.isMap()) {
                // Only the value type is followed; a map's key type is never walked into.
                return processFieldType(fieldInfo, fieldGenericType.getMapValueType());
            } else {
                return processFieldType(fieldInfo, fieldGenericType.getElementType());
            }
        } else if (fieldType instanceof PrimitiveTypeInfo) {
            // only if type is structure we need to process it
            PrimitiveTypeInfo primitiveFieldType = (PrimitiveTypeInfo) fieldType;
            if (primitiveFieldType.getType() == PrimitiveType.STRUCTURE) {
                // A dynamic structure names its concrete type through hasFieldsOfTypeName; without
                // it there is no metadata to descend into.
                String hasFieldsOfTypeName = fieldInfo.getHasFieldsOfTypeName();
                if (hasFieldsOfTypeName == null) {
                    return null;
                }
                return findStructureMetadata(hasFieldsOfTypeName);
            }
        }
        // Any other type, such as a plain string reached mid-path, cannot hold nested fields.
        throw new ConfigurationException("Field is not a StructureInfo type");
    }

    /**
     * Retrieves the meta for a structure for the provided structure name.
     *
     * @param structName the name of the structure
     * @return StructureInfo for the provided structure name
     * @throws MetadataUnavailableException when the meta for the provided structure name
     * is not available in the {@link #structureInfoMap} structure meta
     */
    private StructureInfo findStructureMetadata(String structName) {
        // A missing structure throws instead of returning null, so callers never see null from
        // here.
        StructureInfo structureInfo = structureInfoMap.get(structName);
        if (structureInfo == null) {
            throw new MetadataUnavailableException("Metadata not available for structure: " + structName);
        }
        return structureInfo;
    }

    /**
     * Builds the privilege info from {@link OperationInfo#getParameterPrivileges()}.
     *
     * @return map that has a mapping between 'Type name'(@Struct#name) -> List of
     * {@link ParamPrivilegeInfo} for that structure
     * @throws ConfigurationException when the parameter privilege configuration is invalid
     */
    public Map<String, List<ParamPrivilegeInfo>> generatePrivilegeInfo() throws ConfigurationException {
        Map<String, Set<String>> paramPrivilegeMappings = operationInfo.getParameterPrivileges();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Param privileges for operation %s.%s: %s",
                    operationInfo.getServiceIdentifier(), operationInfo.getIdentifier(), paramPrivilegeMappings));
        }
        // Null mappings give an empty result; the debug log above runs first and may print null.
        if (paramPrivilegeMappings == null) {
            paramPrivilegeMappings = Collections.emptyMap();
        }
        for (Map.Entry<String, Set<String>> paramPrivilegeMapping : paramPrivilegeMappings.entrySet()) {
            generatePrivInfoForPath(paramPrivilegeMapping.getKey(), paramPrivilegeMapping.getValue());
        }
        return paramPrivilegeInfo;
    }

    /**
     * Generate Privilege info for a single path and provided privileges
     *
     * @param propertyPath path that references to nested properties
     * @param privileges the list of privileges to be checked for the respective parameter
     */

    private void generatePrivInfoForPath(String propertyPath, Set<String> privileges) {
        // StringTokenizer drops empty tokens, so "a..b" acts like "a.b" and an empty path adds
        // nothing.
        StringTokenizer propertyPathTokenizer = new StringTokenizer(propertyPath, ".");

        // list of fields whose metas will be examined for the next property name
        List<FieldInfo> fieldInfos = operationInfo.getParameters();
        // start with the operation input name
        String currentTypeName = operationInputName;
        while (propertyPathTokenizer.hasMoreElements()) {
            String currentToken = propertyPathTokenizer.nextToken();
            MapIndicatorParser indParser = new MapIndicatorParser(currentToken);
            // found the last token
            if (!propertyPathTokenizer.hasMoreElements()) {
                processFieldInfo(currentTypeName, currentToken, fieldInfos, privileges, indParser);
                continue;
            }
            // "#value" may appear mid-path and steps into the map's value type; "#key" has no
            // fields to descend into.
            if (indParser.hasMapIndicator()) {
                if (indParser.isKeyIndicator()) {
                    throw new ConfigurationException("'#key' is only supported at the end, detected:"
                            + propertyPath);
                }
                currentToken = indParser.getStrippedFieldName();
            }
            FieldInfo fieldInfo = findFieldInfoByName(currentToken, fieldInfos);
            // An unknown intermediate field is skipped, and the next token is looked up in the
            // same structure.
            if (fieldInfo == null) {
                continue;
            }
            StructureInfo structureInfo = processFieldType(fieldInfo, fieldInfo.getType());
            // Null means a dynamic structure without a named type; the walk stays on the current
            // fields and type.
            if (structureInfo != null) {
                fieldInfos = structureInfo.getFieldMetadata();
                currentTypeName = structureInfo.getIdentifier();
            }
        }
    }

    /**
     * Returns the {@link FieldInfo} with the provided <code>fieldName</code> name from the provided
     * <code>fields</code>. The name is case-sensitive.
     *
     * @param fieldName the name of the field to look for
     * @param fieldInfos the fields to search in
     * @return {@link FieldInfo} with name <code>fieldName</code> from <code>fieldInfos</code>
     * or <code>null</code> if such {@link FieldInfo} is not found.
     */
    static FieldInfo findFieldInfoByName(String fieldName, List<FieldInfo> fieldInfos) {
        // No fields to search, as for a structure without field metadata, means no match.
        if (fieldInfos == null) {
            return null;
        }
        for (FieldInfo fieldInfo : fieldInfos) {
            // The first field with an exact, case-sensitive name match wins.
            if (fieldInfo.getFieldName().equals(fieldName)) {
                return fieldInfo;
            }
        }
        return null;
    }

    /**
     * Splits "name#indicator" tokens, for example "rules#value" into "rules" and "value".
     */
    static class MapIndicatorParser {
        static final String KEY_INDICATOR_NAME = "key";
        static final String VALUE_INDICATOR_NAME = "value";
        private String indicator;
        private String strippedFieldName;

        /**
         * Parses the provided field name, detects if a map indicator is present and will strip
         * the indicator from that field. After construction both fields will be available using:
         *  - {@link #hasMapIndicator()}
         *  - {@link #getStrippedFieldName()}
         *
         * @param fieldName name of the field, is not allowed to be null
         */
        MapIndicatorParser(String fieldName) {
            Validate.notNull(fieldName);
            int indexOfHashChar = fieldName.indexOf("#");
            // Only the first '#' splits, and a leading '#' (index 0) is kept as part of a plain
            // field name.
            if (indexOfHashChar > 0) {
                this.indicator = fieldName.substring(indexOfHashChar + 1);
                this.strippedFieldName = fieldName.substring(0, indexOfHashChar);
            }
            // Only "key" and "value" are accepted; "rules#" (empty indicator) or "a#b#c" throws.
            if (this.hasMapIndicator() && !(this.isKeyIndicator() || this.isValueIndicator())) {
                throw new ConfigurationException("Detected invalid indicator for Map: '#"
                        + indicator + "' in field name: " + fieldName);
            }
        }

        /**
         * @return true if provided field has map indicator on it, otherwise false.
         */
        boolean hasMapIndicator() {
            if (this.indicator != null) {
                return true;
            }
            return false;
        }

        /**
         * @return the indicator in the field name, null if none present
         */
        String getIndicator() {
            return indicator;
        }

        /**
         * @return true of the field has key indicator on it
         */
        boolean isKeyIndicator() {
            return KEY_INDICATOR_NAME.equals(this.indicator);
        }

        /**
         * @return true of the field has value indicator on it
         */
        boolean isValueIndicator() {
            return VALUE_INDICATOR_NAME.equals(this.indicator);
        }

        /**
         * @return the field name stripped from any Map indicator
         */
        String getStrippedFieldName() {
            return this.strippedFieldName;
        }

    }
}
