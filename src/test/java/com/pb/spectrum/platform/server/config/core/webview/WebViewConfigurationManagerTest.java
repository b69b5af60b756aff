/*
 * Tests the web view configuration manager in three ways: through archives dropped into the deploy
 * scan directory, through direct registration calls, and through its MBean. Each archive is built
 * beside the deploy folder and moved in whole. Its effect is then awaited with waitFor, which
 * polls until the expected state appears. The .war case registers a service view from its
 * webview.json. The .car case is an unpacked directory: its registration is read from the view
 * archive manager, and its views folder is served through readResource.
 */
package com.pb.spectrum.platform.server.config.core.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.server.scanner.ScanDirectory;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.viewarchive.impl.ViewArchiveConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.webview.impl.WebViewConfigurationManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

public class WebViewConfigurationManagerTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName mbean;
    private WebViewConfigurationManagerImpl manager;
    private File deploy;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        mbean = new ObjectName("com.pb.spectrum.platform.config:manager=WebViewConfigurationManager");
        manager = bean("webViewConfigurationManager", WebViewConfigurationManagerImpl.class);
        deploy = bean("deployScanDirectory", ScanDirectory.class).getDirectory();
    }

    /** The JSON names no module lists: removing the web view must cope without them. */
    @Test
    public void webArchiveInDeployFolderRegistersItsViewsUntilRemoved() throws Exception {
        // The archive is written outside the deploy folder first and moved in afterwards, so the
        // scan only ever finds the finished file.
        File staged = new File(deploy.getParentFile(), "wv-sales.war");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(staged))) {
            zip.putNextEntry(new ZipEntry("META-INF/webview.json"));
            // The manifest sits at META-INF/webview.json. Its productName gives the group and its
            // serviceName the view that serviceIn looks for.
            zip.write(("{\"productName\":\"wv-group\",\"serviceViews\":[{\"serviceName\":\"wv-service\","
                + "\"template\":\"<div/>\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        File war = new File(deploy, "wv-sales.war");
        Files.move(staged.toPath(), war.toPath());
        // waitFor returns the condition's last value, so true means the view appeared within about
        // ten seconds of polling.
        assertTrue("registered", waitFor(() -> serviceIn("wv-group", "wv-service"), true));

        // Deleting the war from the deploy folder must remove the service view again; here waitFor
        // waits for false.
        assertTrue(war.delete());
        assertFalse("unregistered", waitFor(() -> serviceIn("wv-group", "wv-service"), false));
    }

    @Test
    public void webViewWithoutModuleOrScriptListsIsUnregistered() {
        WebViewRegistration webView = new WebViewRegistration();
        webView.setName("wv-bare");
        webView.setProductName("wv-bare-group");
        // Both list setters get null while the script module list holds one entry. Unregistering
        // must still remove wv-bare-module from the group.
        webView.setNgModules(null);
        webView.setJavascriptUrls(null);
        webView.setJavascriptModules(Collections.singletonList("wv-bare-module"));
        manager.registerWebView(webView);
        manager.unregisterWebView("wv-bare");
        assertFalse(manager.getProductGroupView("wv-bare-group").getJavascriptModules().contains("wv-bare-module"));
    }

    @Test
    public void serviceViewOfAStage() throws Exception {
        // The operation takes one String. Transformer must resolve to a view of that name, while
        // an unknown name must throw ServiceNotFoundConfigurationException.
        ServiceViewRegistration view = (ServiceViewRegistration) server.invoke(mbean, "getServiceView",
            new Object[] {"Transformer"}, new String[] {String.class.getName()});
        assertEquals("Transformer", view.getServiceName());
        try {
            manager.getServiceView("wv-no-such-service");
            fail("unknown service found");
        } catch (ServiceNotFoundConfigurationException expected) {
        }
    }

    @Test
    public void productArchiveViewsAreServedWhileDeployed() throws Exception {
        File staged = new File(deploy.getParentFile(), "wvprod.car");
        // This .car is a plain directory; writeStringToFile creates the parent folders.
        // readResource later serves the file as i18n/labels.json, relative to CAR-INF/views.
        FileUtils.writeStringToFile(new File(staged, "CAR-INF/views/i18n/labels.json"), "{}", StandardCharsets.UTF_8);
        File car = new File(deploy, "wvprod.car");
        Files.move(staged.toPath(), car.toPath());
        ViewArchiveConfigurationManagerImpl archives = bean("viewArchiveConfigurationManager", ViewArchiveConfigurationManagerImpl.class);
        assertTrue("installed", waitFor(() -> archives.getRegisteredViewArchives().stream()
            .anyMatch(r -> r.getName().equals("wvprod")), true));
        try (InputStream in = manager.readResource("wvprod", "i18n/labels.json")) {
            assertEquals("{}", IOUtils.toString(in, StandardCharsets.UTF_8));
        }

        manager.registerCarViewResources(Collections.singleton(new CarViewResource("wv-loc", "wv-rgroup", "wvprod")));
        // The translation URL is VIEW_RESOURCE_URL followed by the three CarViewResource values
        // joined with slashes. It must leave the group once its location wv-loc is unregistered.
        String url = WebViewConfigurationManagerImpl.VIEW_RESOURCE_URL + "wv-loc/wv-rgroup/wvprod";
        assertTrue(manager.getProductGroupView("wv-rgroup").getTranslationUrls().contains(url));
        manager.unregisterCarViewResourcesByLocation("wv-loc");
        assertFalse(manager.getProductGroupView("wv-rgroup").getTranslationUrls().contains(url));

        // The archive is a folder, so it needs deleteDirectory. Once it is uninstalled,
        // readResource must throw FileNotFoundException.
        FileUtils.deleteDirectory(car);
        assertFalse("uninstalled", waitFor(() -> archives.getRegisteredViewArchives().stream()
            .anyMatch(r -> r.getName().equals("wvprod")), false));
        try {
            manager.readResource("wvprod", "i18n/labels.json");
            fail("served after removal");
        } catch (FileNotFoundException expected) {
        }
    }

    @SuppressWarnings("unchecked")
    private boolean serviceIn(String group, String service) throws Exception {
        for (ProductGroupView view : (Collection<ProductGroupView>) server.getAttribute(mbean, "ProductViews")) {
            if (view.getName().equals(group) && view.getServiceView(service) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds in all, and stops early once the
     * condition equals expected. It then returns one more call of the condition, so the caller
     * asserts on the final state whether or not it matched.
     */
    private static boolean waitFor(Callable<Boolean> condition, boolean expected) throws Exception {
        for (int i = 0; i < 100 && condition.call() != expected; i++) {
            Thread.sleep(100);
        }
        return condition.call();
    }
}
