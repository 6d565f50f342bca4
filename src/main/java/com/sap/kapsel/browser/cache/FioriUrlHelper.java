/*
 * Builds cachebuster manifest URLs from a resource URL, either for the resource's own folder or
 * for the host-wide UI5 manifest.
 */
package com.sap.kapsel.browser.cache;

public class FioriUrlHelper {

    private static final String CACHE_BUSTER_URL_PART = "sap-ui-cachebuster-info.json";
    private static final String UI5_CACHE_BUSTER_URL_PART = "/sap/public/bc/ui5_ui5/sap-ui-cachebuster";

    public static String getCacheBusterUrl(String url) {
        int index = url.lastIndexOf("/");
        if (index != -1) {
            return new StringBuilder().append(url.substring(0, index)).append("/").append(CACHE_BUSTER_URL_PART)
                .toString();
        }
        return null;
    }
    
    public static String getCacheBusterUrlForUI5(String url) {
        int index = url.indexOf("/", 8);
        if (index != -1) {
            return new StringBuilder().append(url.substring(0, index)).append(UI5_CACHE_BUSTER_URL_PART).toString();
        }
        return null;
    }
}
