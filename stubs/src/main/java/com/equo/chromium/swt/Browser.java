package com.equo.chromium.swt;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the Chromium browser widget, which is served only from its vendor's own repository:
 * SWT's own {@link org.eclipse.swt.browser.Browser} does the work.
 */
public class Browser extends org.eclipse.swt.browser.Browser {

    /**
     * @param parent the parent composite
     * @param style the SWT style
     */
    public Browser(final Composite parent, final int style) {
        super(parent, style);
    }

    /**
     * SWT's WebKit marks no navigation as top-level, while the Chromium widget marks those of the
     * main frame; the pages shown here have no frames, so every navigation is told as top-level.
     */
    @Override
    public void addLocationListener(final LocationListener listener) {
        super.addLocationListener(new LocationListener() {
            @Override
            public void changing(final LocationEvent event) {
                event.top = true;
                listener.changing(event);
            }

            @Override
            public void changed(final LocationEvent event) {
                listener.changed(event);
            }
        });
    }

    /**
     * Allows this subclass outside SWT's package.
     */
    @Override
    protected void checkSubclass() {
        // allowed
    }
}
