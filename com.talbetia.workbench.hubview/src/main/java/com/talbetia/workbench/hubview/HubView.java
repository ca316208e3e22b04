/*
 * Shows the hub web interface in an embedded browser under a toolbar for home, back, forward,
 * reload or stop, a loading indicator, a mount-point switch menu and opening the page externally.
 * Server mount points that have a web address, except EXAMPLES, are collected into a map from
 * mount ID to URL. The selected ID is persisted in the plugin preferences, and its URL becomes the
 * home page, falling back to the default hub address. A mount-table listener keeps the map, the
 * menu and the switch button current, and top-level navigation outside the selected hub base or
 * the allowed domains is cancelled and handed to the OS.
 */
package com.talbetia.workbench.hubview;

import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.hub.KNIMEHubConstants;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * {@link ViewPart} to display the hub web interface.
 */
public class HubView extends ViewPart {

    static final String ID = "com.talbetia.workbench.hubview";

    /**
     * Appended only when the home URL equals the default hub address.
     */
    private static final String QUERY_PARAMS = "?src=knimeapp&srcElement=hubview";

    private static final String DEFAULT_HUB_ADDRESS = KNIMEHubConstants.HUB_ADDRESS;

    private static final String TITLE = "KNIME Hub";

    /**
     * Created once when the class loads, from the workbench display, so the workbench must already
     * be running then; all instances share it.
     */
    private static final Color GENERAL_FILL_COLOR = new Color(PlatformUI.getWorkbench().getDisplay(), 240, 240, 242);

    private static final IPreferenceStore PREF_STORE = HubViewPlugin.getPrefStore();

    /**
     * Preference key under which the last selected mount-point ID is kept across sessions.
     */
    private static final String P_MOUNT_POINT_SELECTION = "mount_point_selection";

    /**
     * Read by Browser.createBrowser: the value "swt" picks the SWT browser, and any other value or
     * none picks the CEF one.
     */
    static final String KNIME_HUB_BROWSER_SYS_PROP = "knime.hub.browser";

    /**
     * Comma-separated domains; the trimmed entries replace the default list rather than extend it.
     */
    private static final String KNIME_HUB_ALLOWED_DOMAINS_SYS_PROP = "knime.hub.browser.allowedDomains";

    private static final List<String> DEFAULT_ALLOWED_DOMAINS = List.of("talbetia.com");

    /**
     * Filled lazily on the first domain check and never re-read, so later changes to the system
     * property have no effect.
     */
    private List<String> m_allowedDomains;

    private Browser m_browser;

    private ToolItem m_backButton;

    private ToolItem m_forwardButton;

    private ToolItem m_reloadButton;

    /**
     * Shows images only, cycling through the loading frames, and has no listener.
     */
    private ToolItem m_loadingIndicator;

    private final Image m_refreshIcon = getIcon("/icons/ap-hub-reload.png");

    private final Image m_stopRefreshIcon = getIcon("/icons/ap-hub-stop.png");

    private final Image m_emptyIcon = getIcon("/icons/ap-hub-empty.png");

    private final Image[] m_loadingInProgressIcons = initLoadingIcons();

    private final Image m_mountPointSelectIcon = getIcon("/icons/ap-hub-select.png");

    /**
     * Non-null while a load animation runs; the reload button uses it to choose between refresh
     * and stop, and each animator compares itself to it to know whether it is still current.
     */
    private LoadingIconAnimator m_loadingAnimation = null;

    /**
     * Each progress change restarts the animation and turns reload into stop; completion restores
     * reload.
     */
    private final ProgressAdapter m_browserProgressListener = new ProgressAdapter() {
        @Override
        public void completed(final ProgressEvent event) {
            finishLoading();
        }

        @Override
        public void changed(final ProgressEvent event) {
            // The old animator is interrupted and unset before the new one exists, so its finally
            // block finds it is no longer current and leaves the button alone.
            stopLoadingAnimation();
            m_reloadButton.setImage(m_stopRefreshIcon);
            m_reloadButton.setToolTipText("Stop");
            // Assigned before start, so the new thread's identity check already finds itself
            // current.
            m_loadingAnimation = new LoadingIconAnimator();
            m_loadingAnimation.start();
        }
    };

    /**
     * Mount ID to web-address string; updateMountPointSelectionMenu edits it in place as mount
     * points come and go.
     */
    private Map<String, String> m_mountPoints;

    /**
     * URL the Home button loads; it carries the query parameters when it is the default hub
     * address.
     */
    private String m_homeURL;

    /**
     * Exists once there are two or more mount points, or after the first mount-table change;
     * callers check for null.
     */
    private Menu m_mountPointMenu = null;

    private String m_selectedMountPoint;

    private ToolItem m_switchMountPointToolItem;

    private IPropertyChangeListener m_mountPointChangeListener;

    /**
     * Order matters: the map must exist before createButtons, which sizes the switch item from it,
     * and the browser must exist before the final selection call loads the home URL.
     */
    @Override
    public void createPartControl(final Composite parent) {
        // initialize the mount points selection point for the switch-mount-point tool-item
        m_mountPoints = getMountPoints();
        m_selectedMountPoint = PREF_STORE.getString(P_MOUNT_POINT_SELECTION);
        if (m_mountPoints.size() > 1) {
            m_mountPointMenu =
                createMountPointSelectionMenu(m_mountPoints, m_selectedMountPoint, this::onMountPointSelectionChanged);
        }
        // An old value alone means a removal, and a new value alone an addition.
        m_mountPointChangeListener = e -> {
            if ("MOUNT_POINTS".equals(e.getProperty())) {
                onMountPointChange((String)e.getOldValue(), (String)e.getNewValue());
            }
        };
        ExplorerMountTable.addPropertyChangeListener(m_mountPointChangeListener);

        // browser navigation buttons
        createButtons(parent);

        // actual KNIME Hub browser
        m_browser = Browser.createBrowser(parent);
        m_browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_browser.addProgressListener(m_browserProgressListener);
        // An empty context menu replaces the browser's own.
        m_browser.setMenu(new Menu(m_browser.getShell()));

        // filter locations before loading a new page
        m_browser.addLocationListener(new LocationListener() {

            @Override
            public void changing(final LocationEvent event) {
                // only top level windows
                if (event.top) {
                    // With the default hub selected, a link to an allowed domain stays in the
                    // view, while a link to another host is launched externally and cancelled
                    // here.
                    if (!isUrlAllowed(event.location)) {
                        // pass on to the OS and stop further processing in the view
                        if (!Program.launch(event.location)) {
                            NodeLogger.getLogger(getClass()).error(
                                "Failed to open URL in external browser. The URL is: " + event.location);
                        }
                        // Cancelled even when the launch failed, so a disallowed page never loads
                        // in the view.
                        event.doit = false;
                    }
                }
            }

            @Override
            public void changed(final LocationEvent event) {
                // Unlike changing, this runs for every location change, not only top-level ones.
                m_backButton.setEnabled(m_browser.isBackEnabled());
                m_forwardButton.setEnabled(m_browser.isForwardEnabled());
            }
        });

        // A null ID picks the stored selection, else the first mount point, else the default hub,
        // and loads it.
        onMountPointSelectionChanged(null);
    }

    private void onMountPointChange(final String oldMountPointID, final String newMountPointID) {
        // With no menu yet, one is built from the current map, then the change is applied to it.
        if (m_mountPointMenu == null) {
            m_mountPointMenu =
                createMountPointSelectionMenu(m_mountPoints, m_selectedMountPoint, this::onMountPointSelectionChanged);
        }
        updateMountPointSelectionMenu(m_mountPoints, m_selectedMountPoint, m_mountPointMenu, oldMountPointID,
            newMountPointID, this::onMountPointSelectionChanged);

        // show or hide the switch tool item if the number of mount points crossed one
        boolean visible = m_mountPoints.size() > 1;
        // The enabled state stands for visibility, since setSwitchMountPointToolItemVisible sets
        // both together.
        if (m_switchMountPointToolItem.isEnabled() != visible) {
            setSwitchMountPointToolItemVisible(visible);

            // update the title as the host part may have to be added or removed
            updateViewTitle(m_mountPoints.get(m_selectedMountPoint));
        }
    }

    private void onMountPointSelectionChanged(final String idArg) {
        String id = idArg;
        // If a non-null ID is not in the map, url stays null: the selection and the preference
        // still change, but no page loads.
        String url = m_mountPoints.get(id);
        if (id == null) {
            // select presently selected mount point (if still available), the first available or Hub otherwise
            if (m_mountPoints.containsKey(m_selectedMountPoint)) {
                id = m_selectedMountPoint;
                url = m_mountPoints.get(m_selectedMountPoint);
            } else if (!m_mountPoints.isEmpty()) {
                // The map's iteration order is not specified, so which mount point counts as first
                // is arbitrary.
                id = m_mountPoints.keySet().iterator().next();
                url = m_mountPoints.get(id);
            } else {
                // id stays null, so neither the preference nor the selection names a mount point.
                url = DEFAULT_HUB_ADDRESS;
            }
        }

        // The check is on the URL, so a mount point whose URL equals the default address also gets
        // the parameters.
        if (DEFAULT_HUB_ADDRESS.equals(url)) {
            url += QUERY_PARAMS;
        }

        // A null ID leaves the stored preference as it was.
        if (id != null) {
            PREF_STORE.setValue(P_MOUNT_POINT_SELECTION, id);
        }

        m_selectedMountPoint = id;

        if (url != null) {
            m_homeURL = url;
            m_browser.setUrl(url);
        }
        // Called even with a null url, which keeps the plain title.
        updateViewTitle(url);

        if (m_mountPointMenu != null) {
            // Menu items are labelled with mount IDs, so the current selection is disabled and
            // every other item enabled.
            Arrays.stream(m_mountPointMenu.getItems()).forEach(i -> i.setEnabled(!i.getText().equals(m_selectedMountPoint)));
        }
    }

    private void updateViewTitle(final String url) {
        String newName = TITLE;
        if ((url != null) && (m_mountPointMenu != null) && (m_mountPointMenu.getItemCount() > 1)) {
            try {
                newName = TITLE + " (" + new URL(url).getHost() + ")";
            } catch (MalformedURLException ex) {
                // ignore and stick with default view title
            }
        }
        if (!newName.equals(getPartName())) {
            setPartName(newName);
        }
    }

    private void setSwitchMountPointToolItemVisible(final boolean visible) {
        // Hiding is done with an empty image and the disabled state, so the item keeps its place
        // in the toolbar.
        m_switchMountPointToolItem.setImage(visible ? m_mountPointSelectIcon : m_emptyIcon);
        m_switchMountPointToolItem.setToolTipText(visible ? "Switch Hub" : null);
        m_switchMountPointToolItem.setEnabled(visible);
    }

    private void createButtons(final Composite parent) {
        final GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);
        // Three columns: the begin toolbar grabs space on the left, the middle holds the loading
        // indicator, and the end toolbar grabs space on the right.
        Composite compositeNavBar = new Composite(parent, SWT.NONE);
        compositeNavBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        compositeNavBar.setLayout(new GridLayout(3, false));
        compositeNavBar.setBackground(GENERAL_FILL_COLOR);

        // begin
        final ToolBar toolbarBegin = new ToolBar(compositeNavBar, SWT.HORIZONTAL);
        toolbarBegin.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HAND));
        toolbarBegin.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
            true, false));
        final Image homeIcon = getIcon("/icons/ap-hub-home.png");
        final ToolItem homeButton = new ToolItem(toolbarBegin, SWT.PUSH);
        homeButton.setImage(homeIcon);
        homeButton.setToolTipText("Home");

        final Image backIcon = getIcon("/icons/ap-hub-back.png");
        m_backButton = new ToolItem(toolbarBegin, SWT.PUSH);
        m_backButton.setImage(backIcon);
        m_backButton.setToolTipText("Back");
        m_backButton.setEnabled(false);

        final Image forwardIcon = getIcon("/icons/ap-hub-forward.png");
        m_forwardButton = new ToolItem(toolbarBegin, SWT.PUSH);
        m_forwardButton.setImage(forwardIcon);
        m_forwardButton.setToolTipText("Forward");
        m_forwardButton.setEnabled(false);

        m_reloadButton = new ToolItem(toolbarBegin, SWT.PUSH);
        m_reloadButton.setImage(m_refreshIcon);
        m_reloadButton.setToolTipText("Reload");

        // middle
        final ToolBar toolbarMiddle = new ToolBar(compositeNavBar, SWT.HORIZONTAL);
        toolbarMiddle.setLayoutData(new GridData(SWT.CENTER,
            SWT.END, false, false));
        m_loadingIndicator = new ToolItem(toolbarMiddle, SWT.PUSH);
        // Uses the asynchronous setter, so frame 0 appears on a later turn of the UI loop.
        setLoadingIcon(0);

        // end
        final ToolBar toolbarEnd = new ToolBar(compositeNavBar, SWT.HORIZONTAL);
        toolbarEnd.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HAND));
        toolbarEnd.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        m_switchMountPointToolItem = new ToolItem(toolbarEnd, SWT.PUSH);
        m_switchMountPointToolItem.addListener(SWT.Selection, e -> {
            Rectangle rect = m_switchMountPointToolItem.getBounds();
            Point pt = new Point(rect.x, rect.y + rect.height);
            pt = toolbarEnd.toDisplay(pt);
            // Reached only while the item is enabled, which needs two or more mount points, and by
            // then the menu exists; it pops up below the item, 30 pixels to the right.
            m_mountPointMenu.setLocation(pt.x + 30, pt.y);
            m_mountPointMenu.setVisible(true);
        });
        // Reads m_mountPoints, so createPartControl fills it before calling createButtons.
        setSwitchMountPointToolItemVisible(m_mountPoints.size() > 1);

        final Image openIcon = getIcon("/icons/ap-hub-open-in-browser.png");
        ToolItem openButton = new ToolItem(toolbarEnd, SWT.PUSH);
        openButton.setImage(openIcon);
        openButton.setToolTipText("Open in browser");
        // Opens the page currently shown, not the home URL; the launch result is ignored.
        openButton.addListener(SWT.Selection, event -> Program.launch(m_browser.getUrl()));

        homeButton.addListener(SWT.Selection, event -> {
            // Before the first selection loads a page, the home URL is null and Home does nothing.
            if (m_homeURL != null) {
                m_browser.setUrl(m_homeURL);
            }
        });

        m_backButton.addListener(SWT.Selection, event -> m_browser.back());

        m_forwardButton.addListener(SWT.Selection, event -> m_browser.forward());

        m_reloadButton.addListener(SWT.Selection, event -> {
            // While an animation runs the button acts as Stop, otherwise as Reload, matching its
            // icon.
            if (m_loadingAnimation == null) {
                m_browser.refresh();
            } else {
                m_browser.stop();
            }
        });
    }

    /**
     * Handles only a pure removal or a pure addition; an event with both IDs set, or both null,
     * changes nothing. The caller's map is edited in place, and selectionListener may load a new
     * page.
     */
    private static void updateMountPointSelectionMenu(final Map<String, String> mountPoints,
        final String selectedMountPoint, final Menu menu, final String oldMountPointID, final String newMountPointID,
        final Consumer<String> selectionListener) {
        if ((oldMountPointID != null) && (newMountPointID == null)) {

            // remove corresponding menu-entry and, in case it was presently selected, select another one
            MenuItem toRemove = Arrays.stream(menu.getItems())
                .filter(i -> i.getText().equals(oldMountPointID))
                .findFirst()
                .orElse(null);
            if (toRemove != null) {
                toRemove.dispose();
                mountPoints.remove(oldMountPointID);
                if (oldMountPointID.equals(selectedMountPoint)) {
                    selectionListener.accept(null);
                }
            }
        } else if ((newMountPointID != null) && (oldMountPointID == null)) {

            // add a menu-entry for the newly attached mount-point (but only if it is of interest)
            AbstractContentProvider cp = ExplorerMountTable.getMountPoint(newMountPointID).getProvider();
            // Same filter as getMountPoints, so only suitable mount points get an entry.
            if (isMountPointSuitable(cp)) {

                // The cast and get rely on the suitability check just made.
                String url = ((ExplorerServerContentProvider)cp).getWebAddress().get().toString();
                createMenuItem(menu, newMountPointID, selectionListener, !newMountPointID.equals(selectedMountPoint));
                mountPoints.put(newMountPointID, url);

                // select the newly attached mount-point if nothing else selected up to now
                if (selectedMountPoint == null) {
                    // selectedMountPoint is the value passed in, so this fires only when nothing
                    // was selected before the addition.
                    selectionListener.accept(newMountPointID);
                }
            }
        }
    }

    private static Menu createMountPointSelectionMenu(final Map<String, String> mountPoints, final String selectedMountPoint,
        final Consumer<String> selectionListener) {
        // The menu gets its own shell on the default display, which dispose closes to free both.
        Menu menu = new Menu(new Shell(Display.getDefault()), SWT.POP_UP);
        for(String id : mountPoints.keySet()) {
            createMenuItem(menu, id, selectionListener, !id.equals(selectedMountPoint));
        }
        return menu;
    }

    private static void createMenuItem(final Menu menu, final String mountPointID, final Consumer<String> selectionListener,
        final boolean enabled) {
        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(mountPointID);
        menuItem.addListener(SWT.Selection, ev -> selectionListener.accept(mountPointID));
        menuItem.setEnabled(enabled);
    }

    private static Map<String, String> getMountPoints() {
        // Collectors.toMap throws on duplicate keys, so each mount ID must appear once.
        return ExplorerMountTable.getMountedContent().values().stream().filter(HubView::isMountPointSuitable)
            .map(cp -> (ExplorerServerContentProvider) cp)
            .collect(Collectors.toMap(AbstractContentProvider::getMountID, ecp -> ecp.getWebAddress().get().toString()));
    }

    private static boolean isMountPointSuitable(final AbstractContentProvider cp) {
        // Local mounts fail the instanceof test; a server mount with a web address passes unless
        // its ID is exactly EXAMPLES.
        if ((cp instanceof ExplorerServerContentProvider) && ((ExplorerServerContentProvider)cp).getWebAddress().isPresent()
            && (!cp.getMountID().equals("EXAMPLES"))) {
            return true;
        }
        return false;
    }

    /**
     * @param url the url of the page to show
     * @return whether the passed url was allowed to open in the browser
     */
    private boolean setUrl(final String url) {
        // Unlike setHubUrl, this also accepts URLs on the allowed domains.
        if (isUrlAllowed(url)) {
            m_browser.setUrl(url);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the URL only if it lies under the selected hub's base URL, since allowed domains alone
     * do not qualify; otherwise it returns false without navigating.
     */
    boolean setHubUrl(final String url) {
        if (isHubUrl(url)) {
            m_browser.setUrl(url);
            return true;
        } else {
            return false;
        }
    }

    private boolean isUrlAllowed(final String url) {
        // Either check suffices, and the hub check runs first and needs no domain list.
        if (isHubUrl(url) || isDomainAllowed(url)) {
            return true;
        }
        return false;
    }

    /**
     * A malformed URL, such as one with a scheme unknown to Java, is not allowed.
     */
    private boolean isDomainAllowed(final String url) {
        initAllowedDomainsList();
        try {
            // Lower-casing with the root locale makes matching ignore case whatever the default
            // locale is.
            String host = new URL(url).getHost().toLowerCase(Locale.ROOT);
            return m_allowedDomains.stream().anyMatch(d -> isHostInDomain(host, d));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * "talbetia.com" matches "talbetia.com" and "hub.talbetia.com" but not "myknime.com". A leading dot, as
     * in ".talbetia.com", matches subdomains only.
     */
    private static boolean isHostInDomain(final String host, final String domain) {
        String d = domain.toLowerCase(Locale.ROOT);
        if (d.startsWith(".")) {
            // The leading dot is kept, so the bare domain does not end with it and fails.
            return host.endsWith(d);
        }
        return host.equals(d) || host.endsWith("." + d);
    }

    private static boolean startsWithUrl(final String url, final String base) {
        if (!url.startsWith(base)) {
            return false;
        }
        try {
            URL u = new URL(url);
            URL b = new URL(base);
            return u.getProtocol().equalsIgnoreCase(b.getProtocol()) && u.getHost().equalsIgnoreCase(b.getHost())
                && u.getPort() == b.getPort();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private void initAllowedDomainsList() {
        if (m_allowedDomains == null) {
            var allowedDomains = System.getProperty(KNIME_HUB_ALLOWED_DOMAINS_SYS_PROP);
            if (allowedDomains == null) {
                m_allowedDomains = DEFAULT_ALLOWED_DOMAINS;
            } else {
                // No default entry is kept; "a.org, b.net" yields a.org and b.net.
                m_allowedDomains = Arrays.stream(allowedDomains.split(",")).map(String::trim).collect(Collectors.toList());
            }
        }
    }

    private boolean isHubUrl(final String url) {
        // Falls back to the default hub address when nothing is selected or the selected ID has
        // left the map.
        if ((m_selectedMountPoint == null) || (m_mountPoints.get(m_selectedMountPoint) == null)) {
            return startsWithUrl(url, KNIMEHubConstants.HUB_ADDRESS);
        } else {
            return startsWithUrl(url, m_mountPoints.get(m_selectedMountPoint));
        }
    }

    /**
     * Runs on the UI thread, either from the progress listener or through syncExec from a
     * finishing animator.
     */
    private void finishLoading() {
        stopLoadingAnimation();
        m_backButton.setEnabled(m_browser.isBackEnabled());
        m_forwardButton.setEnabled(m_browser.isForwardEnabled());
        m_reloadButton.setEnabled(true);
        m_reloadButton.setImage(m_refreshIcon);
        m_reloadButton.setToolTipText("Refresh");
    }

    private void stopLoadingAnimation() {
        if (m_loadingAnimation != null) {
            // The interrupt ends the animator's sleep and runs its finally, whose syncExec waits
            // for the UI thread, so it sees the field already cleared or replaced.
            m_loadingAnimation.interrupt();
            m_loadingAnimation = null;
        }
    }

    private void setLoadingIcon(final int icon) {
        if (m_loadingIndicator.isDisposed()) {
            return;
        }
        // Called from the animation thread, so the image is set on the UI thread, asynchronously,
        // unless the view was closed meanwhile.
        m_loadingIndicator.getDisplay().asyncExec(() -> {
            if (!m_loadingIndicator.isDisposed()) {
                m_loadingIndicator.setImage(m_loadingInProgressIcons[icon]);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFocus() {
        // nothing to do
    }

    private final class LoadingIconAnimator extends Thread {

        @Override
        public void run() {
            try {
                // 29 frames, 110 ms apart, about 3.2 seconds, with icon % 5 cycling 1, 2, 3, 4, 0;
                // when the loop ends normally, the finally resets the button even if the page is
                // still loading.
                for (int icon = 1; icon < 30; icon++) {
                    setLoadingIcon(icon % 5);
                    sleep(110);
                }
            } catch (InterruptedException e) {
                // no-op
            } finally {
                // The finally block also runs on interrupt. Only the animation still in charge resets
                // the reload button, synchronously on the UI thread; one that was replaced or stopped
                // leaves it alone. The indicator is cleared either way.
                Display.getDefault().syncExec(() -> {
                    if (m_loadingAnimation == this) {
                        m_loadingAnimation = null;
                        finishLoading();
                    }
                });
                // Posted after the synchronous reset, so the indicator clears after the button is
                // restored.
                clearLoadingIcon();
            }
        }

        private void clearLoadingIcon() {
            if (m_loadingIndicator.isDisposed()) {
                return;
            }
            m_loadingIndicator.getDisplay().asyncExec(() -> {
                if (!m_loadingIndicator.isDisposed()) {
                    m_loadingIndicator.setImage(m_emptyIcon);
                }
            });
        }

    }

    private static Image getIcon(final String path) {
        // Images are looked up in the shared repository by plug-in ID and path.
        return ImageRepository.getImage(ID, path);
    }

    private static Image[] initLoadingIcons() {
        final Image[] res = new Image[6];
        for (int i = 0; i < 6; ++i) {
            res[i] = getIcon("/icons/ap-hub-loading-" + i + ".png");
        }
        return res;
    }

    @Override
    public void dispose() {
        // A running animation would otherwise go on to update the disposed controls.
        stopLoadingAnimation();
        // The guards let dispose run even if the controls or the menu were never created.
        if (m_browser != null) {
            m_browser.dispose();
            // Nulled so a second dispose call skips the browser.
            m_browser = null;
        }
        if (m_mountPointChangeListener != null) {
            ExplorerMountTable.removePropertyChangeListener(m_mountPointChangeListener);
        }
        if (m_mountPointMenu != null) {
            // the menu's own shell, which disposes the menu with it
            m_mountPointMenu.getShell().dispose();
        }
        super.dispose();
    }

}
