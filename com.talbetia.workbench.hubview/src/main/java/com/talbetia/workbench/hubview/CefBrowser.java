/*
 * Implements Browser by forwarding every call to a Chromium-based SWT browser widget created in
 * the constructor. Its one behavior of its own is in the open-window listener: a page's request
 * for a new window gets no embedded browser, and its URL goes to the operating system's program
 * launcher instead, with an error logged when there is no URL or the launch fails.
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
 * A Browser delegating to a {@link com.equo.chromium.swt.Browser}.
 */
class CefBrowser implements Browser {
    /**
     * All browser state lives in this widget, and each interface method forwards to it, so calls
     * after dispose reach a disposed SWT widget.
     */
    private final com.equo.chromium.swt.Browser m_browser;

    CefBrowser(final Composite parent) {
        m_browser = new com.equo.chromium.swt.Browser(parent, SWT.NONE);
        m_browser.addOpenWindowListener(event -> {
            // No embedded browser is supplied for the new window; its URL is opened outside the
            // view instead.
            event.required = true;
            event.browser = null;

            // A null URL is logged without a launch attempt; otherwise Program.launch returns
            // false when the OS cannot open the URL, which is logged too.
            if (event.data == null || !Program.launch((String)event.data)) {
                NodeLogger.getLogger(getClass()).error(
                    "Failed to open URL in external browser. The URL is: " + event.data);
            }

        });
    }

    @Override
    public void setLayoutData(final GridData gridData) {
        m_browser.setLayoutData(gridData);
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
        return m_browser.getShell();
    }

    @Override
    public void addLocationListener(final LocationListener locationListener) {
        m_browser.addLocationListener(locationListener);
    }

}
