package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.file.ResourceDefinitionManager;
import com.vmware.h5.sdk.plugin.migration.file.SpriteImageCreationException;
import com.vmware.h5.sdk.plugin.migration.model.ImageProperty;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.ResourceDefinition;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.vise.plugin.manifest.model.Definitions;
import com.vmware.vise.plugin.manifest.model.i18n.LanguageTag;
import com.vmware.vise.plugin.manifest.model.i18n.LocalizationData;
import com.vmware.vise.plugin.manifest.model.icon.IconSpriteSheet;
import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconDefinition;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Model factory for Definitions Object Model.
 */
public class DefinitionsModelFactory implements ModelFactory<Definitions> {

	@Override
	public Definitions createModel(PluginBuilderConfig pluginBuilderConfig) {
		// Locale data is filled before icons. Each part stays null on Definitions when its
		// resource is not configured or, for icons, no sprite is produced.
		Definitions definitions = new Definitions();
		ResourceDefinitionManager resourceDefinitionManager = new ResourceDefinitionManager(pluginBuilderConfig.getConfiguration());
		setLocaleDefinitions(definitions, pluginBuilderConfig, resourceDefinitionManager);
		setIconDefinitions(definitions, pluginBuilderConfig, resourceDefinitionManager);
		return definitions;
	}

	/**
	 * Sets locale definitions in {@link Definitions}. It also adds supported locales in {@link LocalizationData}.
	 * 
	 * @param definitions
	 *            the object to contain locale definitions.
	 * @param pluginBuilderConfig
	 *            the holder config for plugin builder.
	 * @param resourceDefinitionManager
	 * 			  - the resource definition manager.
	 */
	private void setLocaleDefinitions(Definitions definitions, PluginBuilderConfig pluginBuilderConfig, ResourceDefinitionManager resourceDefinitionManager) {
		LocalizationData localizationData = new LocalizationData();
		Map<String, Map<LanguageTag, String>> definitionsMap = new HashMap<>();

		// Locales
		ResourceDefinition resourceDefinition = pluginBuilderConfig.getResourceDefinition();
		String resourceFolderName = resourceDefinition.getLocaleResourceFolderName();
		String resourceFileName = resourceDefinition.getBaseLocaleResourceFileName();
		// Both the locale folder and the base file name are required, otherwise localizationData
		// stays unset.
		if (resourceFolderName != null && resourceFileName != null) {
			Map<String, Properties> localePropertiesMap = resourceDefinitionManager.getLocalePropertiesMap(resourceFolderName, resourceFileName);
			Set<String> localeSet = localePropertiesMap.keySet();
			// The supported locales are the keys of the locale properties map, so they include
			// locales that have no LanguageTag.
			localizationData.changeSupportedLocales(localeSet.toArray(new String[localeSet.size()]));

			/*
			 * update the definitions map which provides property/value for the expected property keys
			 */
			for (String key : resourceDefinition.getLocaleDefinitionPropertyKeys()) {
				Map<LanguageTag, String> languageToValue = new HashMap<>();
				for (String locale : localizationData.getSupportedLocales()) {
					LanguageTag languageTag = getLanguageTag(locale);
					// A locale with no matching LanguageTag gets no values, although it is still
					// listed as supported.
					if (languageTag != null) {
						// A key missing from a locale's properties maps to an empty string rather
						// than being left out.
						languageToValue.put(languageTag, getPropertyValue(key, localePropertiesMap.get(locale)));
					}
				}
				definitionsMap.put(key, languageToValue);
			}

			localizationData.definitions = definitionsMap;
			definitions.localizationData = localizationData;
		}
	}

	/**
	 * Checks the matched {@link LanguageTag} value associated with given locale <br>
	 * If matched value found, returns same otherwise returns null.
	 * 
	 * @param language
	 *            the locale for which {@link LanguageTag} is expected.
	 * @return resultLanguageTag
	 *            the {@link LanguageTag} associated with locale
	 */
	private LanguageTag getLanguageTag(String language) {
		// The match is exact and case-sensitive, so there is no fallback from a regional locale to
		// its base language.
		for (LanguageTag languageTag : LanguageTag.values()) {
			if (languageTag.getName().equals(language)) {
				return languageTag;
			}
		}
		return null;
	}

	/**
	 * Sets icon definitions in {@link Definitions}.
	 * 
	 * @param definitions
	 *            the definitions object to contain generated icon definitions.
	 * @param pluginBuilderConfig
	 *            the holder config for plugin builder.
	 * @param resourceDefinitionManager
	 * 			  - the resource definition manager.
	 */
	private void setIconDefinitions(Definitions definitions, PluginBuilderConfig pluginBuilderConfig, ResourceDefinitionManager resourceDefinitionManager) {

		// The sprite sheet holds this same map, so entries added in the loop below appear in it.
		Map<String, SpriteSheetIconDefinition> iconDefinitionMap = new HashMap<>();
		IconSpriteSheet iconSpriteSheet = new IconSpriteSheet(iconDefinitionMap);

		try {

		 // Icons
		 ResourceDefinition resourceDefinition = pluginBuilderConfig.getResourceDefinition();
		 String cssResourceFilePath = resourceDefinition.getPluginCssResourceName();
		 if (cssResourceFilePath != null) {
			 String cssResourceFileName = Paths.get(cssResourceFilePath).getFileName().toString();
			 Set<String> iconDefinitionPropertyKeys = resourceDefinition.getIconDefinitionPropertyKeys();
			 Map<String, String> cssClassesMap = resourceDefinitionManager.getCssClassesMap(cssResourceFilePath, cssResourceFileName, pluginBuilderConfig);
			 String cssPrefix = ".";
			 List<ImageProperty> imageProperties = new ArrayList<>();

			 // matches() needs the whole line to match, so a line with leading whitespace or a
			 // property such as background-image is not matched.
			 Pattern backgroundPattern = Pattern.compile("background\\s*:.*");
			 // short represents y-pixel position of icon image
			 short y = 0;

			 for (String iconCss : iconDefinitionPropertyKeys) {
				 // The key is looked up as a CSS class with ':' replaced by '-', so "a:b" is
				 // looked up as ".a-b".
				 String stylesString = cssClassesMap.get(cssPrefix + iconCss.replace(":", "-"));
				 if (stylesString != null) {
					 String[] styles = stylesString.split("\\n");
					 ImageProperty imageProperty = new ImageProperty();
					 imageProperty.setCssName(iconCss);

					for(String style : styles) {
						if(backgroundPattern.matcher(style).matches()) {
							// If several background lines match, the last one sets the URI.
							imageProperty.setUri(style.split(":", 2)[1].trim());
					   }
					}

					// X pixel value is always 0 and a fixed size.i.e 32px
					// added to y pixel
					SpriteSheetIconDefinition spriteSheetIconDefinition = new SpriteSheetIconDefinition();
					spriteSheetIconDefinition.x = 0;
					spriteSheetIconDefinition.y = y;
					// Icons are stacked 32px apart in the iteration order of the keys, at y = 0,
					// 32, 64 and so on. Keys without CSS take no slot. Because y is a short, the
					// value wraps to negative after 1024 icons.
					y = (short) (y + 32);
					iconDefinitionMap.put(iconCss, spriteSheetIconDefinition);
					imageProperties.add(imageProperty);
				 }
			 }

			 String spriteImage = resourceDefinitionManager.buildSpriteImage(imageProperties);
			 // With no sprite image, the computed icon definitions are dropped and iconSpriteSheet
			 // stays unset.
			 if (!PluginMigrationUtils.isStringEmpty(spriteImage)) {
				 // assets/images prefix should get added to get proper URI of the image
				 String spriteImageFilePath = "assets/images/" + spriteImage;
				 iconSpriteSheet.uri = spriteImageFilePath;
				 definitions.iconSpriteSheet = iconSpriteSheet;
			 }
		  }

		} catch (SpriteImageCreationException ex) {
			// The failure is only printed. Definitions then has no icon sheet, but the locale data
			// set earlier is kept.
			System.out.println("Sprite image creation exception " + ex.getMessage());
		}
	}

	/**
	 * Extracts and gets the property value associated with the property name.
	 * 
	 * @param propertyName
	 *            the name of the property for which the property value is expected.
	 * @param properties
	 *            the property object.
	 * @return
	 *            property value if present else empty string.
	 */
	private String getPropertyValue(String propertyName, Properties properties) {
		String property = properties.getProperty(propertyName);
		return property != null ? property : "";
	}
}
