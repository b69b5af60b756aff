/*
 * Checked exception that carries only a cause, for failures in configuring web views.
 */
package com.pb.spectrum.platform.server.config.api.webview;

public class WebViewConfigurationException extends Exception {
    public WebViewConfigurationException(Throwable cause) {
        super(cause);
    }
}
