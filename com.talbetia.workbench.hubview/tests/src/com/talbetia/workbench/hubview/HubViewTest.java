/*
 * Exercises the hub view end to end inside the running workbench. Each test opens the view through
 * the active page and drives it by clicking toolbar items, firing menu selections or running
 * script in the embedded browser. It then checks the browser address, the toolbar states, the part
 * title and the requests logged by a local HTTP server. The server, its request log and its delay
 * are static and shared by every test, so clean resets them, the remembered mount and the browser
 * property before each test, and the after-each step closes the view and unmounts everything. All
 * waiting happens on the UI thread through waitUntil, which keeps dispatching events so the view's
 * asynchronous work can progress.
 */
package com.talbetia.workbench.hubview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.knime.workbench.explorer.ExplorerMountTable;

import com.sun.net.httpserver.HttpServer;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

/**
 * The hub view's jobs, run through the view as the workbench opens it, against a local web site.
 */
public class HubViewTest {

    /**
     * Request URIs (path plus query) that the server thread writes and the UI thread reads, hence
     * the copy-on-write list; tests clear it before an action and then wait for a given URI to
     * appear.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    /**
     * Milliseconds every ordinary response is held back; volatile because the test writes it on
     * the UI thread while the server handler reads it on its own thread.
     */
    private static volatile long s_delay;

    /**
     * Static initializers run in textual order, so the server must start here, above BASE and the
     * static block that both read its port.
     */
    private static final HttpServer SERVER = startServer();

    private static final String BASE = "http://127.0.0.1:" + SERVER.getAddress().getPort();

    static {
        // must be set before the hub constants are loaded
        System.setProperty("knime.hub.address", BASE + "/hub/");
    }

    /**
     * The view opened by the current test, kept so the after-each step can close it; tests that
     * close it themselves set it to null so it is not hidden twice.
     */
    private HubView m_view;

    private static HttpServer startServer() {
        try {
            // Binds the loopback address only, on a free port, with the default backlog.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The raw URI keeps the query string, so tests match whole strings such as the hub
                // path with its source query.
                REQUESTS.add(exchange.getRequestURI().toString());
                String path = exchange.getRequestURI().getPath();
                try {
                    // A path ending in slow.png is always held 2.5 seconds, so a page embedding
                    // that image keeps loading; every other path waits the current delay, which is
                    // zero unless a test raises it.
                    Thread.sleep(path.endsWith("slow.png") ? 2500 : s_delay);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                // Three pages: page2.html links back to its directory, slow.html embeds the slow
                // image, and every other path gets a same-window link "next" and a link "window"
                // asking for a new window. The links are relative, so from /hub/ the link "next"
                // leads to /hub/page2.html.
                String page = path.endsWith("page2.html") ? "<a id='home' href='./'>home</a>"
                    : path.endsWith("slow.html") ? "<img src='slow.png'>"
                    : "<a id='next' href='page2.html'>next</a> <a id='window' href='page2.html' target='_blank'>new</a>";
                byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // The length is the UTF-8 byte count, which the header must match exactly.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException ex) {
            // A failed start aborts class initialization, so none of the tests run.
            throw new IllegalStateException(ex);
        }
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        SERVER.stop(0);
    }

    @BeforeEach
    void clean() {
        REQUESTS.clear();
        s_delay = 0;
        // The remembered mount goes back to the store default, so a selection made by one test
        // never picks the start page of the next.
        HubViewPlugin.getPrefStore().setToDefault("mount_point_selection");
        System.clearProperty(HubView.KNIME_HUB_BROWSER_SYS_PROP);
    }

    @AfterEach
    void closeViewAndUnmount() {
        if (m_view != null) {
            // Closing the view lets the next openView create a fresh view instead of bringing this
            // one to the front.
            page().hideView(m_view);
            m_view = null;
        }
        // Unmounts every mount ID, including any the test did not add itself.
        ExplorerMountTable.getMountedContent().keySet().forEach(ExplorerMountTable::unmount);
        System.clearProperty("knime.hub.browser.allowedDomains");
    }

    /**
     * Valid only on the UI thread while a workbench window is active.
     */
    private static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    private static void mount(final String id, final String host, final String path) {
        ExplorerMountTable.mount(new ExplorerServerContentProvider(id, null,
            URI.create("http://" + host + ":" + SERVER.getAddress().getPort() + path)));
    }

    private HubView openView() throws Exception {
        // showView opens the view, or activates it if already open, and returns it; the cast
        // expects the part under HubView.ID to be a HubView.
        m_view = (HubView)page().showView(HubView.ID);
        return m_view;
    }

    private static void waitUntil(final String what, final BooleanSupplier condition) {
        // The deadline is 20 seconds from the first check; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // readAndDispatch returns false when no event was waiting, and only then does the loop
            // sleep 10 ms, so queued UI work runs without busy spinning. Display.getCurrent() is
            // null off the UI thread, so this helper must be called on it.
            if (!Display.getCurrent().readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Searches depth first with each parent before its children, so get(0) is the first match in
     * that order.
     */
    private static <T> List<T> find(final Control c, final Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Composite) {
            for (Control child : ((Composite)c).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private org.eclipse.swt.browser.Browser browser() {
        // Searches the whole workbench shell, so it takes the first Browser widget found there to
        // be the view's.
        return find(m_view.getSite().getShell(), org.eclipse.swt.browser.Browser.class).get(0);
    }

    /**
     * Items are matched by tooltip under the browser's parent; the result is null when none
     * matches. The waits use this to tell which face the reload item shows, "Refresh" or "Stop".
     */
    private ToolItem item(final String tooltip) {
        return find(browser().getParent(), ToolBar.class).stream().flatMap(t -> Arrays.stream(t.getItems()))
            .filter(i -> tooltip.equals(i.getToolTipText())).findFirst().orElse(null);
    }

    private ToolItem switchItem() {
        // Takes the switch item to be the first item of the toolbar holding "Open in browser".
        return item("Open in browser").getParent().getItem(0);
    }

    /**
     * The address alone can change before loading ends; only the reload item turning back to
     * "Refresh" shows the load finished.
     */
    private void waitForLoad(final String url) {
        waitForUrl(url);
        waitUntil("loading to finish", () -> item("Refresh") != null);
    }

    private static void click(final ToolItem item) {
        // Sends the selection straight to the item's listeners, without mouse input.
        item.notifyListeners(SWT.Selection, new Event());
    }

    private Menu mountPointMenu() throws ReflectiveOperationException {
        // Reached through the private field by reflection, so renaming that field breaks these
        // tests.
        Field f = HubView.class.getDeclaredField("m_mountPointMenu");
        f.setAccessible(true);
        return (Menu)f.get(m_view);
    }

    private void waitForUrl(final String url) {
        // Compares the exact string, so a trailing slash or a differing query never matches.
        waitUntil(url, () -> url.equals(browser().getUrl()));
    }

    @Test
    void homeUrlIsHubWithoutMountsElseRememberedOrFirstMount() throws Exception {
        openView();
        // The request log proves the hub page was asked for, whatever address the browser reports.
        waitUntil("the hub page", () -> REQUESTS.contains("/hub/?src=knimeapp&srcElement=hubview"));
        assertEquals("KNIME Hub", m_view.getPartName());
        page().hideView(m_view);

        mount("A", "127.0.0.1", "/a/");
        openView();
        waitForUrl(BASE + "/a/");
        page().hideView(m_view);

        // A stays mounted, so the remembered preference, not mount order, must choose B.
        mount("B", "localhost", "/b/");
        HubViewPlugin.getPrefStore().setValue("mount_point_selection", "B");
        openView();
        waitUntil("the remembered mount", () -> REQUESTS.contains("/b/"));
        assertEquals("KNIME Hub (localhost)", m_view.getPartName());
    }

    @Test
    void navigationButtonsFollowTheHistory() throws Exception {
        openView();
        String home = BASE + "/hub/?src=knimeapp&srcElement=hubview";
        waitForUrl(home);
        waitUntil("reload to become refresh", () -> item("Refresh") != null);
        assertFalse(item("Back").isEnabled());
        assertFalse(item("Forward").isEnabled());

        // The link is clicked from inside the page, so the navigation arrives as a user's click
        // would.
        browser().execute("document.getElementById('next').click()");
        waitForUrl(BASE + "/hub/page2.html");
        waitUntil("back enabled", () -> item("Back").isEnabled());
        assertFalse(item("Forward").isEnabled());

        click(item("Back"));
        waitForUrl(home);
        waitUntil("forward enabled", () -> item("Forward").isEnabled());
        click(item("Forward"));
        waitForUrl(BASE + "/hub/page2.html");

        // Clearing first ensures that the home request seen next comes from the Home click, not
        // from earlier loads.
        REQUESTS.clear();
        click(item("Home"));
        // the address changes at once, so the load is known started by its request
        waitUntil("the home page", () -> REQUESTS.contains("/hub/?src=knimeapp&srcElement=hubview"));
        waitForLoad(home);

        REQUESTS.clear();
        // The 3-second delay keeps the reload pending long enough to see the reload item become
        // "Stop".
        s_delay = 3000;
        click(item("Refresh"));
        waitUntil("reload to act as stop", () -> item("Stop") != null);
        waitUntil("the page to be reloaded", () -> REQUESTS.contains("/hub/?src=knimeapp&srcElement=hubview"));
        waitUntil("loading to finish", () -> item("Refresh") != null);
    }

    @Test
    void switchingHubLoadsRemembersAndRetitles() throws Exception {
        mount("A", "127.0.0.1", "/a/");
        mount("B", "localhost", "/b/");
        HubViewPlugin.getPrefStore().setValue("mount_point_selection", "A");
        openView();
        waitForUrl(BASE + "/a/");
        assertTrue(switchItem().isEnabled());

        MenuItem b = Arrays.stream(mountPointMenu().getItems()).filter(i -> i.getText().equals("B")).findFirst()
            .orElseThrow();
        // Selecting B must load it, remember it, disable its own menu item, re-enable A's and
        // retitle the view with B's host.
        b.notifyListeners(SWT.Selection, new Event());
        waitUntil("mount B", () -> REQUESTS.contains("/b/"));
        assertEquals("B", HubViewPlugin.getPrefStore().getString("mount_point_selection"));
        assertFalse(b.isEnabled());
        assertTrue(Arrays.stream(mountPointMenu().getItems()).filter(i -> i.getText().equals("A")).findFirst()
            .orElseThrow().isEnabled());
        assertEquals("KNIME Hub (localhost)", m_view.getPartName());
    }

    @Test
    void mountChangesWhileOpenUpdateMenuSwitchAndTitle() throws Exception {
        mount("A", "127.0.0.1", "/a/");
        openView();
        waitForUrl(BASE + "/a/");
        assertFalse(switchItem().isEnabled());

        // the first mount added after opening with one must offer the switch
        mount("B", "localhost", "/b/");
        // Checked right after mount without waiting, so the view must update its switch item
        // within the mount call.
        assertTrue(switchItem().isEnabled());
        assertEquals("Switch Hub", switchItem().getToolTipText());
        assertEquals(2, mountPointMenu().getItemCount());
        assertEquals("KNIME Hub (127.0.0.1)", m_view.getPartName());

        // removing the selected mount selects the other one
        ExplorerMountTable.unmount("A");
        waitUntil("mount B", () -> REQUESTS.contains("/b/"));
        assertEquals(1, mountPointMenu().getItemCount());
        assertFalse(switchItem().isEnabled());
        // With a single mount left, the title drops the host.
        assertEquals("KNIME Hub", m_view.getPartName());

        // removing the last one falls back to the hub
        ExplorerMountTable.unmount("B");
        waitUntil("the hub page", () -> REQUESTS.contains("/hub/?src=knimeapp&srcElement=hubview"));
        assertEquals(0, mountPointMenu().getItemCount());

        // a mount added to a view without any is loaded
        mount("C", "127.0.0.1", "/c/");
        waitForUrl(BASE + "/c/");
    }

    /**
     * Adds a location listener that records, for each top-level navigation away from the hub start
     * page, whether doit is still set. That shows the decision of any listener that ran before it,
     * since SWT calls listeners in the order they were added. Returns one entry per URL, in order.
     */
    private List<Boolean> navigate(final String... urls) {
        List<Boolean> allowed = new ArrayList<>();
        browser().addLocationListener(new LocationAdapter() {
            @Override
            public void changing(final LocationEvent event) {
                // Navigations to the start page itself are neither recorded nor blocked.
                if (event.top && !event.location.startsWith(BASE + "/hub/?")) {
                    allowed.add(event.doit);
                    // keep the browser off the network
                    event.doit = false;
                }
            }
        });
        for (String url : urls) {
            // Counting before each step makes the wait end on this URL's own event; a URL that
            // raises no top-level changing event times out.
            int before = allowed.size();
            // The URL is spliced into a single-quoted script literal, so the URLs passed must not
            // contain a single quote.
            browser().execute("location.href = '" + url + "'");
            waitUntil(url, () -> allowed.size() > before);
        }
        return allowed;
    }

    @Test
    void linkFilterAllowsHubAndAllowedDomainsOnly() throws Exception {
        openView();
        waitForLoad(BASE + "/hub/?src=knimeapp&srcElement=hubview");
        // Expected: the own hub page and the default domain and its subdomain are allowed. A name
        // that only starts with that domain is refused, as is the same server reached under
        // "localhost", since hosts are compared by name. A tel: link is refused too.
        assertEquals(List.of(true, true, true, false, false, false), navigate(BASE + "/hub/page2.html",
            "https://talbetia.com/", "https://hub.talbetia.com/x", "https://talbetia.com.other.invalid/",
            "http://localhost:" + SERVER.getAddress().getPort() + "/hub/", "tel:123"));

        assertTrue(m_view.setHubUrl(BASE + "/hub/page2.html"));
        assertFalse(m_view.setHubUrl("http://localhost:" + SERVER.getAddress().getPort() + "/hub/"));
        // Same host as the hub but port 1, so the port is part of the match.
        assertFalse(m_view.setHubUrl("http://127.0.0.1:1/hub/"));
        page().hideView(m_view);

        // The list is comma separated with spaces around entries; once set, it replaces the
        // default domain, which the last expected false shows.
        System.setProperty("knime.hub.browser.allowedDomains", "example.invalid, other.invalid");
        openView();
        waitForLoad(BASE + "/hub/?src=knimeapp&srcElement=hubview");
        assertEquals(List.of(true, true, false), navigate("https://www.example.invalid/", "https://other.invalid/",
            "https://talbetia.com/"));
    }

    @Test
    void reloadStopsUntilThePageCompletesAndClosingWhileLoadingFailsNothing() throws Exception {
        openView();
        waitForLoad(BASE + "/hub/?src=knimeapp&srcElement=hubview");
        m_view.setHubUrl(BASE + "/hub/slow.html");
        waitUntil("the slow image to be asked for", () -> REQUESTS.contains("/hub/slow.png"));
        // each progress change restarts the animation, and reload acts as stop throughout
        long later = System.currentTimeMillis() + 1000;
        // The assertion runs on every poll, so "Stop" must be shown for the whole second, not just
        // at its end.
        waitUntil("a second of loading", () -> {
            assertNotNull(item("Stop"));
            return System.currentTimeMillis() > later;
        });

        List<String> errors = new CopyOnWriteArrayList<>();
        // Records every logged status, whatever its severity.
        ILogListener listener = (status, plugin) -> errors.add(status.getMessage());
        Platform.addLogListener(listener);
        try {
            // closed while the page still loads; the animation must not touch the disposed view
            page().hideView(m_view);
            m_view = null;
            // Four seconds outlasts the 2.5-second image delay, so the load ends and any step
            // scheduled by the view after closing gets its chance to run and log.
            long end = System.currentTimeMillis() + 4000;
            waitUntil("the animation's time to run out", () -> System.currentTimeMillis() > end);
            assertEquals(List.of(), errors);
        } finally {
            Platform.removeLogListener(listener);
        }
    }

    @Test
    void browserChoiceByPropertyAndNewWindowsGoOutside() throws Exception {
        Shell shell = new Shell();
        try {
            // With the property unset, as clean leaves it, and with any value but "swt", including
            // unknown ones, the choice is the CEF browser.
            assertInstanceOf(CefBrowser.class, Browser.createBrowser(shell));
            System.setProperty(HubView.KNIME_HUB_BROWSER_SYS_PROP, "cef");
            assertInstanceOf(CefBrowser.class, Browser.createBrowser(shell));
            System.setProperty(HubView.KNIME_HUB_BROWSER_SYS_PROP, "other");
            assertInstanceOf(CefBrowser.class, Browser.createBrowser(shell));
            System.setProperty(HubView.KNIME_HUB_BROWSER_SYS_PROP, "swt");
            assertInstanceOf(SwtBrowser.class, Browser.createBrowser(shell));
        } finally {
            shell.dispose();
        }

        List<String> errors = new CopyOnWriteArrayList<>();
        ILogListener listener = (status, plugin) -> {
            if (status.getSeverity() == IStatus.ERROR) {
                errors.add(status.getMessage());
            }
        };
        Platform.addLogListener(listener);
        try {
            openView();
            waitForLoad(BASE + "/hub/?src=knimeapp&srcElement=hubview");
            // Counted before the click, so an extra shell opened for the new window would raise
            // the count.
            int shells = Display.getCurrent().getShells().length;
            browser().execute("document.getElementById('window').click()");
            // The view may hand the link to the external browser, which can fail and log this
            // error, or the request may arrive; either ends the wait.
            waitUntil("the new window request to be handled", () -> errors.stream()
                .anyMatch(m -> m.startsWith("Failed to open URL in external browser")) || REQUESTS.contains(
                    "/hub/page2.html"));
            assertEquals(shells, Display.getCurrent().getShells().length);
            // The view itself must stay on the hub start page.
            assertTrue(browser().getUrl().startsWith(BASE + "/hub/?"));
        } finally {
            Platform.removeLogListener(listener);
        }
    }

    @Test
    void closingDisposesBrowserAndStopsFollowingMounts() throws Exception {
        openView();
        // Held before closing, because browser() cannot find it once m_view is null.
        org.eclipse.swt.browser.Browser browser = browser();
        page().hideView(m_view);
        m_view = null;
        assertTrue(browser.isDisposed());
        // a listener left behind would load the new mount into the disposed view and throw
        mount("A", "127.0.0.1", "/a/");
    }
}
