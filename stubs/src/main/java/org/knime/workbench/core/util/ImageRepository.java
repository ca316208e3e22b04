package org.knime.workbench.core.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;

/**
 * Stand-in for the host application's image cache: loads an image from a bundle once.
 */
public final class ImageRepository {

    private static final Map<String, Image> IMAGES = new HashMap<>();

    private ImageRepository() {
    }

    /**
     * @param pluginId the symbolic name of the bundle holding the image
     * @param path the image's path in the bundle
     * @return the image, or null if the bundle has no such image
     */
    public static synchronized Image getImage(final String pluginId, final String path) {
        return IMAGES.computeIfAbsent(pluginId + ':' + path, k -> ResourceLocator
            .imageDescriptorFromBundle(pluginId, path).map(ImageDescriptor::createImage).orElse(null));
    }
}
