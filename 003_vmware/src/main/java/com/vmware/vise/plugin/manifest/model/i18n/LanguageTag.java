package com.vmware.vise.plugin.manifest.model.i18n;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The locales a manifest can hold strings for. The name is the locale as written in the manifest,
 * e.g. "de-DE".
 */
public enum LanguageTag {
   EN_US("en-US"),
   DE_DE("de-DE"),
   FR_FR("fr-FR"),
   JA_JP("ja-JP"),
   KO_KR("ko-KR"),
   ZH_CN("zh-CN"),
   ZH_TW("zh-TW");

   private final String name;

   private LanguageTag(String name) {
      this.name = name;
   }

   @JsonValue
   public String getName() {
      return name;
   }
}
