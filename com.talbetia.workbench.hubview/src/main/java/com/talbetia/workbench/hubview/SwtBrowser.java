/*
 * Wraps an SWT browser widget behind the Browser interface, and each interface method shown here
 * forwards its call straight to that one widget. The constructor creates the widget inside the
 * given parent and registers an open-window listener, so pages that ask for a new window get the
 * system's default program instead of a second embedded browser.
 */
package com.talbetia.workbench.hubview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.knime.core.node.NodeLogger;

/**
 * The actual Browser implementation using the org.eclipse.swt.browser class.
 */
class SwtBrowser implements Browser {
    /**
     * Created once in the constructor and owned by this wrapper; dispose() releases it, after
     * which SWT rejects further calls on the widget.
     */
    private final org.eclipse.swt.browser.Browser m_browser;

    SwtBrowser(final Composite parent) {
        m_browser = new org.eclipse.swt.browser.Browser(parent, SWT.NONE);

        // new windows are not opened in place but handed to the system's external browser
        m_browser.addOpenWindowListener(event -> {
                    // Marking the request as required while leaving the browser null tells SWT to
                    // create no embedded window for it.
                    event.required = true;
                    event.browser = null;
                    // If the requested URL is missing or the launch reports failure, only an error
                    // is logged; a null URL, for example, logs "The URL is: null".
                    if (event.data == null || !Program.launch((String) event.data)) {
                        NodeLogger.getLogger(getClass()).error(
                                "Failed to open URL in external browser. The URL is: " + event.data);
                    }
                });
    }

    @Override
    public void setLayoutData(final GridData layoutData) {
        m_browser.setLayoutData(layoutData);
    }

    @Override
    public void addProgressListener(final ProgressAdapter browserProgressListener) {
        m_browser.addProgressListener(browserProgressListener);
    }

    @Override
    public void setMenu(final Menu menu) {
        m_browser.setMenu(menu);
    }

    @Override
    public void setUrl(final String url) {
        m_browser.setUrl(url);
    }

    @Override
    public void refresh() {
        m_browser.refresh();
    }

    @Override
    public void stop() {
        m_browser.stop();
    }

    @Override
    public boolean isBackEnabled() {
        return m_browser.isBackEnabled();
    }

    @Override
    public boolean isForwardEnabled() {
        return m_browser.isForwardEnabled();
    }

    @Override
    public void dispose() {
        m_browser.dispose();
    }

    @Override
    public boolean back() {
        // Returns the widget's own result, which is false when navigating back does not succeed.
        return m_browser.back();
    }

    @Override
    public boolean forward() {
        return m_browser.forward();
    }

    @Override
    public String getUrl() {
        return m_browser.getUrl();
    }

    @Override
    public Control getShell() {
        // Gives the shell that contains the widget, typed as a plain Control.
        return m_browser.getShell();
    }

    @Override
    public void addLocationListener(final LocationListener locationListener) {
        m_browser.addLocationListener(locationListener);
    }
}
