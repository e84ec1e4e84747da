/*
 * Robolectric shadow that makes ServiceWorkerController.getInstance return one static controller.
 * That controller only keeps the client passed to setServiceWorkerClient, so tests can call the
 * app's service worker client through INSTANCE.client. The field is static, so each activity
 * launch replaces the client the previous launch stored.
 */
package com.calsaren.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the system WebView provider's ServiceWorkerController, which Robolectric's host
// lacks: getInstance() gives one controller that keeps the client onCreate registers.
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }

    static final class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
    }
}
