// Stands in for the maker's library: only what this project calls.
package com.vmware.skyscraper.oauth2.common;

public class Oauth2AuthCodeRequestParams {
   public static class Oauth2AuthCodeRequestParamsBuilder {
   }
}
