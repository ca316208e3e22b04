package org.knime.workbench.explorer;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

/**
 * Stand-in for the host application's mount table. Server mounts are kept in this bundle's
 * instance preferences, so they survive a restart; listeners are told {@code MOUNT_POINTS} with the
 * old ID on a removal and the new ID on an addition.
 */
public final class ExplorerMountTable {

    private static final String P_REST = "rest";

    private static final String P_WEB = "web";

    private static final ListenerList<IPropertyChangeListener> LISTENERS = new ListenerList<>();

    private static Map<String, AbstractContentProvider> mounted;

    private ExplorerMountTable() {
    }

    private static Preferences store() {
        return InstanceScope.INSTANCE.getNode("com.talbetia.workbench.stubs").node("mounts");
    }

    private static synchronized Map<String, AbstractContentProvider> mounted() {
        if (mounted == null) {
            mounted = new LinkedHashMap<>();
            try {
                for (String id : store().childrenNames()) {
                    Preferences p = store().node(id);
                    String rest = p.get(P_REST, null);
                    String web = p.get(P_WEB, null);
                    mounted.put(id, new ExplorerServerContentProvider(id, rest == null ? null : URI.create(rest),
                        web == null ? null : URI.create(web)));
                }
            } catch (BackingStoreException ex) {
                NodeLogger.getLogger(ExplorerMountTable.class).error("Could not read the mount points", ex);
            }
        }
        return mounted;
    }

    /**
     * @return a copy of the mounted content by mount ID
     */
    public static synchronized Map<String, AbstractContentProvider> getMountedContent() {
        return new LinkedHashMap<>(mounted());
    }

    /**
     * @param id a mount ID
     * @return the mount point, or null if nothing is mounted under the ID
     */
    public static synchronized MountPoint getMountPoint(final String id) {
        AbstractContentProvider p = mounted().get(id);
        return p == null ? null : new MountPoint(p);
    }

    /**
     * Mounts the content under its mount ID, which must be free, and tells the listeners.
     *
     * @param provider the content to mount
     */
    public static void mount(final AbstractContentProvider provider) {
        synchronized (ExplorerMountTable.class) {
            mounted().put(provider.getMountID(), provider);
            if (provider instanceof ExplorerServerContentProvider) {
                ExplorerServerContentProvider server = (ExplorerServerContentProvider)provider;
                Preferences p = store().node(provider.getMountID());
                server.getRESTAddress().ifPresent(a -> p.put(P_REST, a.toString()));
                server.getWebAddress().ifPresent(a -> p.put(P_WEB, a.toString()));
                flush();
            }
        }
        fire(null, provider.getMountID());
    }

    /**
     * Removes the mount point and tells the listeners.
     *
     * @param id the mount ID
     */
    public static void unmount(final String id) {
        synchronized (ExplorerMountTable.class) {
            if (mounted().remove(id) == null) {
                return;
            }
            try {
                store().node(id).removeNode();
            } catch (BackingStoreException ex) {
                NodeLogger.getLogger(ExplorerMountTable.class).error("Could not remove mount point " + id, ex);
            }
            flush();
        }
        fire(id, null);
    }

    private static void flush() {
        try {
            store().flush();
        } catch (BackingStoreException ex) {
            NodeLogger.getLogger(ExplorerMountTable.class).error("Could not save the mount points", ex);
        }
    }

    private static void fire(final String oldID, final String newID) {
        PropertyChangeEvent event = new PropertyChangeEvent(ExplorerMountTable.class, "MOUNT_POINTS", oldID, newID);
        for (IPropertyChangeListener l : LISTENERS) {
            l.propertyChange(event);
        }
    }

    /**
     * @param listener told of added and removed mount points
     */
    public static void addPropertyChangeListener(final IPropertyChangeListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * @param listener no longer told of changes
     */
    public static void removePropertyChangeListener(final IPropertyChangeListener listener) {
        LISTENERS.remove(listener);
    }
}
