/*
 * Tests the server recommendations preference page inside the running workbench. Each test mounts
 * server content providers pointing at a local HTTP server, at an unreachable port or at no
 * address. It opens the page through the workbench preference dialog and waits for the bundle's
 * background job that probes the servers. It then reads or drives the page's check table, update
 * button, status label and link. Selections persist through ServerRecommendationSettings and
 * statistics as ServerTripleProvider files in the bundle's state location, so cleanUp closes the
 * dialog, clears the selection, unmounts all and deletes those files after every test.
 */
package com.talbetia.workbench.workfloachcoach.server.prefs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.knime.core.ui.workflowcoach.NodeRecommendationManager;
import org.knime.core.ui.workflowcoach.data.NodeTripleProvider;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.sun.net.httpserver.HttpServer;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.workbench.workfloachcoach.server.data.ServerTripleProvider;
import com.talbetia.workbench.workfloachcoach.server.data.ServerTripleProviderFactory;

/**
 * The server-based recommendations jobs, run through the preference page as the workbench opens
 * it, against local servers: /a, /f and /slow (late) offer statistics, everything else answers 404.
 */
public class ServerRecommendationsPreferencePageTest {

    /**
     * Gives the state location, the preference node name and the job family joined while waiting
     * for the page's probe.
     */
    private static final Bundle BUNDLE = FrameworkUtil.getBundle(ServerRecommendationsPreferencePage.class);

    private static final HttpServer SERVER = startServer();

    private static final String BASE = "http://127.0.0.1:" + SERVER.getAddress().getPort();

    /**
     * Nothing is expected to listen on port 1 of the loopback address, so requests there fail to
     * connect.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1";

    private PreferenceDialog m_dialog;

    private static HttpServer startServer() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Paths under /slow/ answer only after 1.5 seconds, whatever they ask for.
                if (path.startsWith("/slow/")) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Only the node recommendations path under /a, /f or /slow succeeds; for example,
                // "/b/v4/node-recommendations" gets 404.
                if (!path.matches("/(a|f|slow)/v4/node-recommendations")) {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    byte[] body = "{\"nodes\": []}".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @AfterAll
    static void stopServer() {
        SERVER.stop(0);
    }

    @AfterEach
    void cleanUp() {
        // getShell is null once the dialog is closed, so a dialog the test already closed is not
        // closed again.
        if ((m_dialog != null) && (m_dialog.getShell() != null)) {
            m_dialog.close();
        }
        ServerRecommendationSettings.getInstance().setSelectedContentProviders(List.of());
        ExplorerMountTable.getMountedContent().keySet().forEach(ExplorerMountTable::unmount);
        // Deleting the statistics files makes updateRequired true again for the next test.
        for (File f : Platform.getStateLocation(BUNDLE).toFile().listFiles()) {
            f.delete();
        }
    }

    private static ExplorerServerContentProvider mount(final String id, final String restAddress) {
        // The second argument is the REST address; null makes a mount without one, which the page
        // and the factory leave out.
        ExplorerServerContentProvider p =
            new ExplorerServerContentProvider(id, restAddress == null ? null : URI.create(restAddress), null);
        ExplorerMountTable.mount(p);
        return p;
    }

    private static void waitUntil(final String what, final BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            if (!Display.getCurrent().readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Opens the page from the workbench's preference dialog and waits for the server search. */
    private ServerRecommendationsPreferencePage openPage() throws InterruptedException {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        m_dialog = PreferencesUtil.createPreferenceDialogOn(shell, ServerRecommendationsPreferencePage.ID, null, null);
        // Without blocking, open returns at once, so the test keeps running on the UI thread.
        m_dialog.setBlockOnOpen(false);
        m_dialog.open();
        ServerRecommendationsPreferencePage page = (ServerRecommendationsPreferencePage)m_dialog.getSelectedPage();
        // join returns once the bundle's jobs have ended, but results they post to the UI thread
        // apply only as events are dispatched. Hence the wait for the placeholder row to go, then
        // the drain of all pending events.
        Job.getJobManager().join(BUNDLE, null);
        waitUntil("the servers", () -> !rows(page).contains("Finding node recommendation servers..."));
        while (Display.getCurrent().readAndDispatch()) {
            // let the page take the job's result
        }
        return page;
    }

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

    private static Table table(final ServerRecommendationsPreferencePage page) {
        return find(page.getControl(), Table.class).get(0);
    }

    private static List<String> rows(final ServerRecommendationsPreferencePage page) {
        // Column 1 holds the mount ID, or a message row's text.
        return Arrays.stream(table(page).getItems()).map(i -> i.getText(1)).toList();
    }

    private static List<String> checkedRows(final ServerRecommendationsPreferencePage page) {
        return Arrays.stream(table(page).getItems()).filter(TableItem::getChecked).map(i -> i.getText(1)).toList();
    }

    private static void setChecked(final ServerRecommendationsPreferencePage page, final String id,
        final boolean checked) {
        TableItem item = Arrays.stream(table(page).getItems()).filter(i -> i.getText(1).equals(id)).findFirst()
            .orElseThrow();
        // setChecked alone fires no event, so a selection with detail CHECK follows, as a user's
        // click would produce.
        item.setChecked(checked);
        Event e = new Event();
        e.detail = SWT.CHECK;
        e.item = item;
        table(page).notifyListeners(SWT.Selection, e);
    }

    private static Button updateButton(final ServerRecommendationsPreferencePage page) {
        // Takes the first button on the page to be the update button.
        return find(page.getControl(), Button.class).get(0);
    }

    private static Label lastUpdate(final ServerRecommendationsPreferencePage page) {
        // Takes the label to be the second child of the button's parent.
        return (Label)updateButton(page).getParent().getChildren()[1];
    }

    @Test
    void findsServersOfferingRecommendationsAndSavedOnes() throws Exception {
        // A answers, B gets 404, C has no address and D cannot be reached, so only A shows; E is
        // also unreachable but was saved, so it shows and stays checked.
        mount("A", BASE + "/a");
        mount("B", BASE + "/b");
        mount("C", null);
        mount("D", UNREACHABLE);
        ServerRecommendationSettings.getInstance().setSelectedContentProviders(List.of(mount("E", UNREACHABLE)));
        ServerRecommendationsPreferencePage page = openPage();
        assertEquals(List.of("A", "E"), rows(page));
        assertEquals(List.of("E"), checkedRows(page));
        assertTrue(updateButton(page).isEnabled());
        m_dialog.close();

        ServerRecommendationSettings.getInstance().setSelectedContentProviders(List.of());
        List.of("A", "B", "D", "E").forEach(ExplorerMountTable::unmount);
        page = openPage();
        assertEquals(List.of("No suitable servers found."), rows(page));
        // Checking the message row must not enable the update button.
        setChecked(page, "No suitable servers found.", true);
        assertFalse(updateButton(page).isEnabled());
    }

    @Test
    void updateNowDownloadsStatisticsAndReportsAFailingServer() throws Exception {
        ExplorerServerContentProvider a = mount("A", BASE + "/a");
        ServerRecommendationSettings.getInstance().setSelectedContentProviders(List.of(mount("D", UNREACHABLE)));
        ServerRecommendationsPreferencePage page = openPage();
        // D is unchecked, so only A is downloaded and the update succeeds.
        setChecked(page, "D", false);
        setChecked(page, "A", true);
        updateButton(page).notifyListeners(SWT.Selection, new Event());
        waitUntil("the update", () -> lastUpdate(page).getText().equals("Update finished!"));
        // A's statistics file now exists, so no further update is required.
        assertFalse(ServerTripleProviderFactory.createProvider(a).updateRequired());
        assertNull(page.getErrorMessage());

        // With unreachable D checked, the update fails, shows the error and re-enables the button.
        setChecked(page, "D", true);
        updateButton(page).notifyListeners(SWT.Selection, new Event());
        waitUntil("the update", () -> lastUpdate(page).getText().equals("Update failed."));
        assertEquals("Error loading node recommendations from the server. Please check the server connection.",
            page.getErrorMessage());
        assertTrue(updateButton(page).isEnabled());
    }

    @Test
    void closingThePageWhileServersAreProbedFailsNothing() throws Exception {
        // The slow server holds its probe 1.5 seconds, so the dialog is closed before the probe
        // result arrives.
        mount("S", BASE + "/slow");
        List<String> errors = new CopyOnWriteArrayList<>();
        ILogListener listener = (status, plugin) -> {
            if (status.getSeverity() == IStatus.ERROR) {
                errors.add(status.getMessage());
            }
        };
        Platform.addLogListener(listener);
        try {
            m_dialog = PreferencesUtil.createPreferenceDialogOn(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ServerRecommendationsPreferencePage.ID,
                null, null);
            m_dialog.setBlockOnOpen(false);
            m_dialog.open();
            m_dialog.close();
            Job.getJobManager().join(BUNDLE, null);
            while (Display.getCurrent().readAndDispatch()) {
                // let the page take the job's result
            }
            assertEquals(List.of(), errors);
        } finally {
            Platform.removeLogListener(listener);
        }
    }

    @Test
    void lastUpdateShowsTheOldestStatisticsOrNotUpdated() throws Exception {
        ExplorerServerContentProvider a = mount("A", BASE + "/a");
        ExplorerServerContentProvider f = mount("F", BASE + "/f");
        ServerRecommendationsPreferencePage page = openPage();
        // Without any statistics the label reads "Not updated yet" in red.
        assertEquals("Not updated yet", lastUpdate(page).getText());
        assertEquals(Display.getCurrent().getSystemColor(SWT.COLOR_RED), lastUpdate(page).getForeground());
        m_dialog.close();

        ServerTripleProvider older = ServerTripleProviderFactory.createProvider(a);
        older.update();
        // More than a second apart, so the two file times differ even where timestamps have
        // one-second resolution.
        Thread.sleep(1100);
        ServerTripleProviderFactory.createProvider(f).update();
        // F comes first in the selection, yet the label must show A's older time, so the oldest
        // one is chosen, not the first.
        ServerRecommendationSettings.getInstance().setSelectedContentProviders(List.of(f, a));
        page = openPage();
        assertEquals("Last update: " + NodeTripleProvider.LAST_UPDATE_FORMAT.format(older.getLastUpdate().get()),
            lastUpdate(page).getText());
    }

    @Test
    void okRefusesWithoutStatisticsThenSavesPersistsAndReloads() throws Exception {
        ExplorerServerContentProvider a = mount("A", BASE + "/a");
        ExplorerServerContentProvider f = mount("F", BASE + "/f");
        ServerRecommendationsPreferencePage page = openPage();
        setChecked(page, "A", true);
        // A is checked but has no statistics, so OK is refused and the stored selection is left
        // unchanged.
        assertFalse(page.performOk());
        assertEquals("Please update the server node usage statistics.", page.getErrorMessage());
        assertArrayEquals(new String[]{""}, ServerRecommendationSettings.getInstance().getSelectedMountIDs());

        ServerTripleProviderFactory.createProvider(a).update();
        ServerTripleProviderFactory.createProvider(f).update();
        setChecked(page, "F", true);
        assertTrue(page.performOk());
        // IDs are joined with "###" in the order A then F.
        assertEquals("A###F",
            InstanceScope.INSTANCE.getNode(BUNDLE.getSymbolicName()).get("server_node_triple_providers", null));
        Properties saved = new Properties();
        // Instance preferences are written under the runtime bundle's state location, in its
        // .settings folder, so reading this file proves performOk flushed them to disk.
        File file = Platform.getStateLocation(Platform.getBundle("org.eclipse.core.runtime"))
            .append(".settings/" + BUNDLE.getSymbolicName() + ".prefs").toFile();
        try (InputStream in = new FileInputStream(file)) {
            saved.load(in);
        }
        assertEquals("A###F", saved.getProperty("server_node_triple_providers"));
        // performOk also makes the recommendation manager load one provider per selected server.
        assertEquals(2, NodeRecommendationManager.getNodeTripleProviders().stream()
            .filter(p -> p instanceof ServerTripleProvider).count());
    }

    @Test
    void restoreDefaultsUnchecksAllAndStoresNothing() throws Exception {
        ServerRecommendationSettings.getInstance().setSelectedContentProviders(List.of(mount("A", BASE + "/a")));
        ServerRecommendationsPreferencePage page = openPage();
        assertEquals(List.of("A"), checkedRows(page));
        // Defaults only uncheck the table; the stored selection keeps A until OK.
        page.performDefaults();
        assertEquals(List.of(), checkedRows(page));
        assertArrayEquals(new String[]{"A"}, ServerRecommendationSettings.getInstance().getSelectedMountIDs());
    }

    @Test
    void linkOpensTheMountPointPage() throws Exception {
        ServerRecommendationsPreferencePage page = openPage();
        Hyperlink link = find(page.getControl(), Hyperlink.class).get(0);
        String[] shown = new String[1];
        // Queued before the click, so the link's dialog is inspected and closed from whichever
        // event loop dispatches next, including one a modal dialog runs.
        Display.getCurrent().asyncExec(() -> {
            for (Shell s : Display.getCurrent().getShells()) {
                if ((s.getData() instanceof PreferenceDialog) && s.isVisible()) {
                    PreferenceDialog d = (PreferenceDialog)s.getData();
                    shown[0] = d.getSelectedPage().getClass().getName();
                    d.close();
                }
            }
        });
        Event e = new Event();
        // Left button down then up at a point inside the link, a full click.
        e.button = 1;
        e.x = 1;
        e.y = 1;
        link.notifyListeners(SWT.MouseDown, e);
        link.notifyListeners(SWT.MouseUp, e);
        waitUntil("the mount-point page", () -> shown[0] != null);
        assertEquals("com.talbetia.workbench.stubs.MountPointPreferencePage", shown[0]);
    }

    @Test
    void providersNeedARestAddressAndStoredIdsNeedAServerMount() {
        ExplorerServerContentProvider a = mount("A", BASE + "/a");
        ExplorerServerContentProvider c = mount("C", null);
        // A mount without a REST address cannot make a provider.
        assertThrows(IllegalArgumentException.class, () -> ServerTripleProviderFactory.createProvider(c));
        ServerRecommendationSettings.getInstance().setSelectedContentProviders(List.of(a, c));
        // C is skipped, so only A's provider is made.
        assertEquals(1, new ServerTripleProviderFactory().createProviders().size());

        // A content provider that is not a server, to test that stored IDs need a server mount.
        ExplorerMountTable.mount(new AbstractContentProvider("L") {
            @Override
            public Image getImage() {
                return null;
            }
        });
        // L is mounted but not a server and GONE is not mounted, so only A resolves.
        InstanceScope.INSTANCE.getNode(BUNDLE.getSymbolicName()).put("server_node_triple_providers", "A###L###GONE");
        assertEquals(List.of(a), ServerRecommendationSettings.getInstance().getSelectedContentProviders());
    }
}
