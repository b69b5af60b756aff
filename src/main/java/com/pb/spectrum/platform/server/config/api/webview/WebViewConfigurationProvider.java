package com.pb.spectrum.platform.server.config.api.webview;

/**
 * The registry of the web views of the products and of the service views.
 */
public interface WebViewConfigurationProvider {
    void registerWebView(WebViewRegistration webView);

    void unregisterWebView(String webViewName);

    void registerService(String productGroup, String serviceName);

    void unregisterService(String serviceName);
}
