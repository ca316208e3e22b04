/*
 * Preference page where the user checks which mounted servers supply recommendations, downloads
 * their statistics on demand, and saves the choice. createContents builds a checkbox table that
 * FindRecommendationServersJob fills asynchronously. It adds an Update Now button, enabled only
 * when servers were found and at least one is checked, and a label with the oldest last-update
 * time of the server providers. Updates run through UpdateJob and report back through UI-thread
 * callbacks that first check whether the widgets are disposed. performOk refuses to save while any
 * checked server still requires an update; otherwise it stores the selection in
 * ServerRecommendationSettings, whose listener starts a reload.
 */
package com.talbetia.workbench.workfloachcoach.server.prefs;

import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.workbench.workfloachcoach.server.data.ServerTripleProvider;
import com.talbetia.workbench.workfloachcoach.server.data.ServerTripleProviderFactory;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.knime.core.ui.workflowcoach.NodeRecommendationManager;
import org.knime.core.ui.workflowcoach.data.NodeTripleProvider;
import org.knime.core.ui.workflowcoach.data.UpdatableNodeTripleProvider;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.workflowcoach.prefs.UpdateJob;
import org.osgi.framework.FrameworkUtil;

/**
 * Preference page that allows to select the server to use for recommendations and to manually start
 * the statistics update.
 */
public class ServerRecommendationsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /** ID of the preference page. */
    public static final String ID = "com.talbetia.workbench.workflowcoach.server";

    /** Table viewer showing server mounts. */
    private CheckboxTableViewer m_serverList;

    /** Button for updating the selected servers. */
    private Button m_updateButton;

    /** Label showing when the mounts were updated last time. */
    private Label m_lastUpdate;
    /** Whether there were no servers found. */
    private boolean m_noServersFound;

    /**
     * Constructs main preference page.
     */
    public ServerRecommendationsPreferencePage() {
        super("Server-based recommendations");
        setDescription("Here you can choose which KNIME Server should send its node statistics to the Workflow Coach. "
                + "The list shows which servers are available. It might take a few seconds until all the available servers are listed.\n\n"
                + "Now select a server from the list. The node recommendations subsequently provided "
                + "by the Workflow Coach will be based on the workflows stored on the server you select here. "
                + "Note \u2013 you might have to download the statistics first: Update Now. ");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final IWorkbench workbench) {
        // Set the preference store
        setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE,
                FrameworkUtil.getBundle(getClass()).getSymbolicName()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createContents(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        // the first row is a table where the user can check which server triple providers
        // should be used to compute the recommendations
        Table table = createServerTable(composite);
        // ArrayContentProvider lets setInput take any array, so the same viewer shows either
        // placeholder strings or server content providers.
        m_serverList = new CheckboxTableViewer(table);
        m_serverList.setContentProvider(ArrayContentProvider.getInstance());
        m_serverList.setLabelProvider(new MountPointTableLabelProvider());
        // This placeholder row stays until the search job replaces the input; the label provider
        // renders it with toString in column 1.
        m_serverList.setInput(new String[] {"Finding node recommendation servers..."});

        // update the button state whenever the checked servers change
        m_serverList.addCheckStateListener(e -> setUpdateButtonState());

        // start the search of servers that have recommendations
        FindRecommendationServersJob job = new FindRecommendationServersJob(m_serverList);
        // done() runs on the job's thread, so the button update is posted to the display thread,
        // where it is skipped if the page was closed meanwhile.
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(final IJobChangeEvent event) {
                // The job returns a non-OK status only when it found no server and none was
                // selected before. If the search itself throws, it still reports OK, so the flag
                // stays false.
                if (event.getResult().isOK()) {
                    m_noServersFound = false;
                    // done runs on the job's thread. Because createContents runs on the UI thread,
                    // this runnable cannot execute before m_updateButton is assigned below.
                    Display.getDefault().asyncExec(() -> {
                        if (!m_updateButton.isDisposed()) {
                            setUpdateButtonState();
                        }
                    });
                } else {
                    // No UI update is posted here because the button starts disabled and
                    // setUpdateButtonState keeps it disabled while this flag is set.
                    m_noServersFound = true;
                }
            }
        });
        // The job is scheduled before the button exists, which is safe only because its UI work is
        // deferred through asyncExec.
        job.schedule();

        // initialize update button
        Composite updateComp = new Composite(composite, SWT.NONE);
        updateComp.setLayout(new GridLayout(2, false));

        m_updateButton = new Button(updateComp, SWT.PUSH);
        m_updateButton.setText("  Update Now  ");

        // Stays disabled until the search finishes with OK and at least one server is checked.
        m_updateButton.setEnabled(false);
        m_updateButton.addSelectionListener(new SelectionAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                onUpdate();
            }
        });

        m_lastUpdate = new Label(updateComp, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        // Reserves width for the timestamp text set later, because the label is laid out before
        // its final text is known.
        gd.widthHint = 200;
        m_lastUpdate.setLayoutData(gd);

        Label hint = new Label(composite, SWT.NONE);
        hint.setText("For automatic updates see the main preference page for the Workflow Coach.\n");

        Label l = new Label(composite, SWT.NONE);
        l.setText("To configure the mounted servers please refer to:");
        Hyperlink link = new Hyperlink(composite, SWT.NONE);
        link.setText("Mounted KNIME Server Instances");
        link.setUnderlined(true);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(final HyperlinkEvent e) {
                // Opens a separate preference dialog on the explorer's mount configuration page,
                // where servers are added or removed.
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(),
                    "org.knime.workbench.explorer.view.explorer", null, null);
                dialog.open();
            }
        });

        // Must run after m_lastUpdate exists. At this point the table holds only the placeholder,
        // so the checked state set here has no visible effect until the job applies the stored
        // selection again.
        initializeValues();

        return composite;
    }

    /**
     * Enables/disables the update button based on the servers to check.
     */
    private void setUpdateButtonState() {
        // Two conditions disable the button: no server was found, or nothing is checked. Checking
        // the placeholder row alone counts as a checked element.
        if (m_noServersFound || m_serverList.getCheckedElements().length == 0) {
            m_updateButton.setEnabled(false);
        } else {
            m_updateButton.setEnabled(true);
        }
    }

    /**
     * @param parent the composite to add the table to
     * @return the table listing the servers
     */
    private Table createServerTable(final Composite parent) {
        // SWT.CHECK draws the checkbox in the first column, which is why the label provider leaves
        // column 0 empty.
        Table table = new Table(parent,
            SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.minimumWidth = 200; // necessary for auto-size. Otherwise we would not see anything.
        // Sizes the table to show two rows plus the header; more servers can be reached by
        // scrolling.
        gd.heightHint = getTableHeightHint(table, 2);
        gd.horizontalSpan = 2;
        table.setLayoutData(gd);


        // initialize the table columns
        TableColumn useCol = new TableColumn(table, SWT.NONE);
        useCol.setText("Use");
        useCol.setWidth(40);
        useCol.setResizable(false);

        TableColumn mountCol = new TableColumn(table, SWT.NONE);
        mountCol.setText("KNIME Server");
        mountCol.setWidth(250);
        mountCol.setResizable(true);

        return table;
    }

    /**
     * @param table the table to compute the height for
     * @param rows number of rows that should be visible
     * @return the height hint for the table
     */
    private int getTableHeightHint(final Table table, final int rows) {
        // Switches to the dialog font before measuring, so the item height used below matches the
        // font the rows will use.
        if (table.getFont().equals(JFaceResources.getDefaultFont())) {
            table.setFont(JFaceResources.getDialogFont());
        }
        // Example: for 2 rows with an item height of 20, a header height of 25 and a grid line
        // width of 1, the result is 20*2 + 25 + 1*1 = 66.
        int result = table.getItemHeight() * rows + table.getHeaderHeight();
        if (table.getLinesVisible()) {
            result += table.getGridLineWidth() * (rows - 1);
        }
        return result;
    }


    private void onUpdate() {
        Object[] checkedElements = m_serverList.getCheckedElements();
        // The filter removes placeholder strings. Each checked server becomes a fresh
        // ServerTripleProvider, and a checked mount without a REST address makes createProvider
        // throw out of this listener.
        List<UpdatableNodeTripleProvider> toUpdate = Arrays.stream(checkedElements)
            //
            .filter(o -> o instanceof ExplorerServerContentProvider)
            //
            .map(o -> (ExplorerServerContentProvider)o)
            //
            .map(p -> ServerTripleProviderFactory.createProvider(p))
            //
            .collect(Collectors.toList());

        // With no real server checked, no job starts and the button keeps its state.
        if (toUpdate.isEmpty()) {
            return;
        }

        // Called from the button listener on the UI thread, so this runs at once. It also resets
        // the label colour from the red used for "Not updated yet".
        getControl().getDisplay().syncExec(() -> {
            m_updateButton.setEnabled(false);
            m_updateButton.setText("Updating ...");
            m_lastUpdate.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        });

        // The callback gets an Optional error and may run off the UI thread, hence syncExec. A
        // present error means the update failed. Nothing is shown if the page was closed meanwhile.
        UpdateJob.schedule(e -> {
            // A present Optional means the update failed. Both branches re-enable the button so
            // the user can retry.
            if (e.isPresent()) {
                Display.getDefault().syncExec(() -> {
                    if (m_updateButton.isDisposed()) {
                        return;
                    }
                    m_updateButton.setText("Update Now");
                    m_updateButton.setEnabled(true);

                    m_lastUpdate.setText("Update failed.");
                    // The header error stays until a later successful update clears it in the
                    // branch below.
                    setErrorMessage(
                        "Error loading node recommendations from the server. Please check the server connection.");
                });
            } else {
                Display.getDefault().syncExec(() -> {
                    if (m_updateButton.isDisposed()) {
                        return;
                    }
                    m_updateButton.setText("Update Now");
                    m_updateButton.setEnabled(true);

                    m_lastUpdate.setText("Update finished!");
                    setErrorMessage(null);
                });
            }
        }, toUpdate, false);
    }

    /** Fills the table with values. */
    private void initializeValues() {
        m_serverList.setCheckedElements(ServerRecommendationSettings.getInstance()
            .getSelectedContentProviders().toArray());

        // get timestamp of the oldest server statistics
        NodeRecommendationManager.getInstance();
        // Only server providers with a known timestamp count, and the earliest one is shown. If
        // one server was updated earlier and another later, the label shows the earlier time.
        Optional<LocalDateTime> oldest = NodeRecommendationManager.getNodeTripleProviders().stream()
            //
            .filter(p -> p instanceof ServerTripleProvider)
            //
            .map(p -> p.getLastUpdate())
            //
            .filter(o -> o.isPresent())
            //
            .map(o -> o.get())
            //
            .min(Comparator.naturalOrder());

        if (oldest.isPresent()) {
            m_lastUpdate.setText("Last update: " + NodeTripleProvider.LAST_UPDATE_FORMAT.format(oldest.get()));
        } else {
            // Reached when no server provider has ever been updated, including when none is
            // registered.
            m_lastUpdate.setText("Not updated yet");
            // This red colour is reset to black when an update starts in onUpdate.
            m_lastUpdate.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performOk() {
        Object[] checkedElements = m_serverList.getCheckedElements();
        // Skips placeholder rows, so checking "No suitable servers found." saves an empty
        // selection.
        List<ExplorerServerContentProvider> providers = Arrays.stream(checkedElements)
            //
            .filter(o -> o instanceof ExplorerServerContentProvider)
            //
            .map(o -> (ExplorerServerContentProvider)o).collect(Collectors.toList());

        // refuse to save while a selected server still needs an update
        for (ExplorerServerContentProvider p : providers) {
            // A throwaway provider is built per checked server only to ask updateRequired. The
            // first server needing an update blocks saving and keeps the page open.
            ServerTripleProvider stp = ServerTripleProviderFactory.createProvider(p);
            if (stp.updateRequired()) {
                setErrorMessage("Please update the server node usage statistics.");
                return false;
            }
        }

        // Storing the selection fires the settings listener, which reloads the recommendations
        // with the new servers.
        ServerRecommendationSettings.getInstance().setSelectedContentProviders(providers);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performDefaults() {
        // Only changes the checkmarks; nothing is stored until performOk runs.
        m_serverList.setCheckedElements(ServerRecommendationSettings.getInstance()
            .getDefaultSelectedContentProviders().toArray());
    }

    /**
     * Table label provider for the mounted servers.
     */
    private class MountPointTableLabelProvider implements ITableLabelProvider {

        /**
         * {@inheritDoc}
         */
        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            // Column 0 holds only the checkbox, so images are supplied for column 1 alone, and
            // only for mounts.
            if ((columnIndex == 1) && (element instanceof AbstractContentProvider)) {
                final AbstractContentProvider acc = (AbstractContentProvider)element;
                return acc.getImage();
            } else {
                return null;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            // Mounts show their mount ID; placeholder strings show their own text; column 0 gets
            // no text.
            if (columnIndex == 1) {
                if (element instanceof AbstractContentProvider) {
                    AbstractContentProvider acc = (AbstractContentProvider)element;
                    return acc.getMountID();
                } else if (element != null) {
                    return element.toString();
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addListener(final ILabelProviderListener listener) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void dispose() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isLabelProperty(final Object element, final String property) {
            // Returning false means a property change never triggers a relabel; labels update only
            // when the input is set again.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeListener(final ILabelProviderListener listener) {
        }

    }
}
