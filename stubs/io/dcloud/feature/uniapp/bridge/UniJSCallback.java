// Stand-in for the uni-app host's callback into the page's JavaScript; the host hands in its implementation.
package io.dcloud.feature.uniapp.bridge;

/**
 * Declares only invokeAndKeepAlive, so a lambda fits it; the uni-app SDK's interface also declares
 * invoke.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
