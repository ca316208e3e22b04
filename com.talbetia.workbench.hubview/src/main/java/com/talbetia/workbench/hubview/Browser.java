package com.talbetia.workbench.hubview;

import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * The internal browser, wrapping either the SWT browser or the CEF browser.
 *
 * @see CefBrowser CefBrowser uses the CEF browser implementation
 * @see SwtBrowser SwtBrowser uses the standard SWT browser implementation
 */
interface Browser {

    /**
     * Only the value "swt" selects the SWT browser. "cef", an unset property and any other value
     * all give the CEF browser.
     */
    static Browser createBrowser(final Composite parent) {
        var browserProp = System.getProperty(HubView.KNIME_HUB_BROWSER_SYS_PROP);
        if ("swt".equals(browserProp)) {
            return new SwtBrowser(parent);
        } else if ("cef".equals(browserProp)) {
            return new CefBrowser(parent);
        }
        return new CefBrowser(parent);
    }

    void setLayoutData(GridData gridData);

    void addProgressListener(ProgressAdapter browserProgressListener);

    void setMenu(Menu menu);

    void setUrl(String url);

    /**
     * Reloads the current page. HubView wires this to the reload button when no load is in
     * progress; stop() is used otherwise.
     */
    void refresh();

    void stop();

    boolean isBackEnabled();

    boolean isForwardEnabled();

    void dispose();

    boolean back();

    boolean forward();

    String getUrl();

    /**
     * Returns the shell holding the browser. HubView uses it as the parent of the context menu.
     */
    Control getShell();

    void addLocationListener(LocationListener locationListener);

}
