package com.talbetia.explorer.server;

import java.net.URI;
import java.util.Optional;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * Stand-in for the host application's server mount: a mount ID with an optional REST address and
 * an optional web address.
 */
public class ExplorerServerContentProvider extends AbstractContentProvider {

    private final URI m_restAddress;

    private final URI m_webAddress;

    /**
     * @param mountID the mount ID
     * @param restAddress the server's REST address, or null
     * @param webAddress the server's web address, or null
     */
    public ExplorerServerContentProvider(final String mountID, final URI restAddress, final URI webAddress) {
        super(mountID);
        m_restAddress = restAddress;
        m_webAddress = webAddress;
    }

    /**
     * @return the server's REST address
     */
    public Optional<URI> getRESTAddress() {
        return Optional.ofNullable(m_restAddress);
    }

    /**
     * @return the server's web address
     */
    public Optional<URI> getWebAddress() {
        return Optional.ofNullable(m_webAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage() {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
    }
}
