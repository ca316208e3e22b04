package com.equo.chromium.swt;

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
     * Allows this subclass outside SWT's package.
     */
    @Override
    protected void checkSubclass() {
        // allowed
    }
}
