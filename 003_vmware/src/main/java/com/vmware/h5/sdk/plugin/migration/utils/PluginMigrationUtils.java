/*
 * Static helpers for the manifest migration. They cover emptiness checks, extraction of resource
 * keys from "#{...}" references and of paths from CSS url() values, and conversion of manifest
 * URLs into paths relative to the web context. They also group extension elements by ObjectType
 * using ObjectTypeUtils. Unsupported extensions are collected in the PluginBuilderConfig map, with
 * element lists merged under equal keys.
 */
package com.vmware.h5.sdk.plugin.migration.utils;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.UnsupportedExtensionInfo;
import com.vmware.h5.sdk.plugin.migration.error.PluginManifestError;
import com.vmware.h5.sdk.plugin.migration.model.Manifest;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.ResourceDefinition;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class PluginMigrationUtils {

    /**
     * Any number of "word:" prefixes are skipped and group 2 holds the rest. For example,
     * "#{plugin:menu.label}" gives "menu.label", and so does "#{menu.label}".
     */
    private static final Pattern RESOURCE_KEY_PATTERN =
            Pattern.compile("#\\{(\\w+:)*(\\w+.*\\w*)\\}");
    /**
     * The greedy capture runs to the last ")" in the string, so anything after the first closing
     * bracket that is itself followed by another ")" stays in the group.
     */
    private static final Pattern CSS_URL_PATTERN = Pattern.compile("url[(](.*)[)].*");

    public static boolean isStringEmpty(String str) {
        // Whitespace-only strings count as empty as well as null.
        if (str == null || "".equals(str.trim())) {
            return true;
        }
        return false;
    }

    public static String getResourceKey(String resourceValue){
        Matcher matcher = RESOURCE_KEY_PATTERN.matcher(resourceValue);
        // Only the first match is used. No match yields an empty string, which callers store or
        // prefix as it is.
        if (matcher.find()) {
            return matcher.group(2);
        }
        return "";
    }

    public static String getUri(Manifest manifest, Element objectElement) {

        // Prefers the contentSpec url and falls back to componentClass/object/root/url when that
        // is blank.
        String url = XmlUtils.getLastChildElementNodeValue(objectElement,"contentSpec", "url");
        if (PluginMigrationUtils.isStringEmpty(url)) {
            url = XmlUtils.getLastChildElementNodeValue(objectElement,"componentClass", "object", "root","url");
        }

        return getUri(manifest,url);
    }

    public static String getUri(Manifest manifest, String url){
        if (manifest.getWebContextPath() == null) {
            throw new RuntimeException("MANIFEST.MF file does not contain webContextPath. MANIFEST.MF file could be invalid.");
        }
        String[] webContextSegments = manifest.getWebContextPath().split("/");
        // A single leading slash is dropped so the first segment is not empty.
        String[] urlSegments = url.startsWith("/") ?
                url.substring(1).split("/") : url.split("/");
        int urlSegmentsStartIndex = 0;
        // Each context segment is compared to the next unconsumed URL segment, and a match
        // consumes it. For context "vsphere-client/myplugin" and url
        // "/vsphere-client/myplugin/res/a.html", two segments are consumed, giving "res/a.html". A
        // context segment that does not match is passed over, and later ones are still compared.
        for( int i=0; i < webContextSegments.length; i++) {
            if (i < urlSegments.length &&
                    webContextSegments[i].equals(urlSegments[urlSegmentsStartIndex])) {
                urlSegmentsStartIndex++;
            }
        }
        // The result has no leading slash, and it is empty if every URL segment was consumed.
        return Arrays.stream(urlSegments, urlSegmentsStartIndex, urlSegments.length)
                .collect(Collectors.joining("/"));
    }

    public static boolean isCollectionEmpty(Collection collection) {
        if (collection == null || collection.size() == 0) {
            return true;
        }
        return false;
    }

    public static String getResourceKeyWithPrefix(String id, String resource){
        // For id "com.x" and resource "#{plugin:title}" the result is "com.x:title". A resource
        // with no key gives "com.x:".
        String resourceWithKeyPrefix = new StringBuilder(id)
                .append(":")
                .append(getResourceKey(resource))
                .toString();
        return resourceWithKeyPrefix;
    }

    /**
     * Extracts the path given a CSS URI.
     * Usually these URI will be of type '../images/system.png'
     * So the output of this method will be 'images/system.png'
     * However '.' and quote characters are also cleaned from the output
     *
     * @param cssUri the CSS URI
     * @return the path extracted from input
     */
    public static String getPathFromCssUri(String cssUri) {
        Matcher matcher = CSS_URL_PATTERN.matcher(cssUri);

        if (matcher.find()) {
            // "url('../images/system.png')" becomes "../images/system.png" once the quotes are
            // removed, then "images/system.png" once every run of dots followed by a slash is
            // removed.
            return matcher.group(1).replaceAll("['\"]","").replaceAll("\\.+/", "");
        }
        return "";
    }

    public static void addToUnsupportedExtensions(PluginBuilderConfig pluginBuilderConfig, String extensionType, String message, String errorCode, List<Element> elements) {
        addToUnsupportedExtensions(pluginBuilderConfig, extensionType, null, message, errorCode, elements);
    }

    public static void addToUnsupportedExtensions(PluginBuilderConfig pluginBuilderConfig, String extensionType, ObjectType objectType, String message, String errorCode, List<Element> elements) {
        // An empty list returns here, so no key is ever created with an empty list.
        if (elements.isEmpty())
            return;

        // objectType may be null when this is reached through the overload without one.
        addToMapIfPresent(pluginBuilderConfig.getUnsupportedExtensionsMap(), new UnsupportedExtensionInfo(extensionType, objectType, message, errorCode), elements);
    }

    /**
     * This method extracts the locale key from resourceName and add this key to resourceDefinition and return the key extracted from the resourceName.
     * @param id not used
     * @param resourceDefinition meta data model for a Plugin
     * @param resourceName value in a form "#{plugin:..}"
     * @return the extracted locale key
     */
    public static String saveAndReturnLocaleKey(String id, ResourceDefinition resourceDefinition, String resourceName) {
        String resourceKey = getResourceKey(resourceName);

        // The key is added even when it is empty because the name did not match the pattern.
        resourceDefinition.getLocaleDefinitionPropertyKeys().add(resourceKey);

        return resourceKey;
    }

     /**
     * This method extracts the icon key from iconName and add this key to resourceDefinition and return the key extracted from the iconName.
     * @param id not used
     * @param resourceDefinition meta data model for a Plugin
     * @param resourceName value in a form "#{plugin:..}"
     * @return the extracted icon key
     */
    public static String saveAndReturnIconKey(String id, ResourceDefinition resourceDefinition, String resourceName) {
        String resourceKey = getResourceKey(resourceName);

        resourceDefinition.getIconDefinitionPropertyKeys().add(resourceKey);

        return resourceKey;
    }

    public static Map<ObjectType, List<Element>> createObjectTypeExtensionsMap(Map<String, List<Element>> extensionsMap,
                                                                               Map<String, List<Element>> templateInstancesMap,
                                                                               PluginBuilderConfig pluginBuilderConfig) {
        // An element is added under every ObjectType it resolves to; an element that resolves to
        // none appears in no list.
        Map<ObjectType, List<Element>> objectTypeExtensionsMap = new HashMap<>();
        List<Element> unsupportedElements = new ArrayList<>();

        for(Map.Entry<String, List<Element>> entry : extensionsMap.entrySet()) {
            String extendedPoint = entry.getKey();
            List<Element> elements = entry.getValue();

            for (Element element : elements) {

                List<ObjectType> objectTypeList = ObjectTypeUtils.getObjectTypes(element, extendedPoint, templateInstancesMap, pluginBuilderConfig);
                // Elements whose extended point matches no ExtensionType are collected as
                // unsupported, but they are still grouped below.
                if ((objectTypeList != null || objectTypeList.isEmpty())
                        && !isExtensionTypeSupported(extendedPoint)) {
                    unsupportedElements.add(element);
                }
                objectTypeList.stream().forEach(objectType -> objectTypeExtensionsMap.computeIfAbsent(objectType, o -> new ArrayList<>())
                        .add(element));

            }
        }

        PluginManifestError error = PluginManifestError.EXTENSIONS_UNSUPPORTED_ERR;

        // All unsupported elements are recorded once, under a single "unsupported-element" key.
        addToUnsupportedExtensions(pluginBuilderConfig, "unsupported-element", error.getMessage(), error.getErrorCode(), unsupportedElements);

        return objectTypeExtensionsMap;
    }

    public static void printPluginManifestConverterHelp() {
        System.out.println("Options:\n" +
                "\n" +
                "--projectDir or -p : Required path to the project directory which contains the plugin.xml, MANIFEST.MF, locale properties files and plugin's css and images.\n" +
                "\n" +
                "--outputDir or -o  : Optional path to the output directory where the converted plugin.json, sprite image file and report.txt file are placed. If this option is not specified then the converted files will be placed in the project directory specified with --projectDir or -p option.\n" +
                "\n" +
                "--sdkVersion or -v : Optional property to specify the target sdk version for the manifest conversion. The default value is the initial sdk version \"1.0.0\".\n" +
                "\n" +
                "--help or -h       : Provides help on the input options.");
    }

    private static boolean isExtensionTypeSupported(String extendedPoint) {
        // The extended point is supported if any ExtensionType matches it.
        for (ExtensionType extensionType : ExtensionType.values()) {
            if (extensionType.matches(extendedPoint)) {
                return true;
            }
        }
        return false;
    }

    private static void addToMapIfPresent(Map<UnsupportedExtensionInfo, List<Element>> map, UnsupportedExtensionInfo key, List<Element> elements) {
        // Merges with any list already stored under an equal key instead of replacing it.
        map.computeIfAbsent(key, k -> new ArrayList<>())
                .addAll(elements);
    }

}
