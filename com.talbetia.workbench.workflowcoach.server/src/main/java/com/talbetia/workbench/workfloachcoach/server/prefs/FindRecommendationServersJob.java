package com.talbetia.workbench.workfloachcoach.server.prefs;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.util.ClassUtils;
import org.knime.core.util.KNIMEJob;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * Scans the mounted servers for recommendation endpoints.
 */
class FindRecommendationServersJob extends KNIMEJob {

    /** Table to show the found servers in. */
    private final CheckboxTableViewer m_serverList;

    /**
     * Creates a new job to scan the mounted servers.
     *
     * @param serverList table to show the found servers in
     */
    FindRecommendationServersJob(final CheckboxTableViewer serverList) {
        super("Find license servers", FrameworkUtil.getBundle(FindRecommendationServersJob.class));
        m_serverList = serverList;
        // Runs as a background (non-user) job, so no progress dialog pops up over the preference
        // page.
        setUser(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        monitor.beginTask("Finding node recommendation servers", IProgressMonitor.UNKNOWN);
        try {
            return internalRun();

        } catch (Exception ex) {
            // Uses the root cause's message for the log text and falls back to ex when
            // getRootCause returns null.
            Throwable cause = ExceptionUtils.getRootCause(ex);
            if (cause == null) {
                cause = ex;
            }
            NodeLogger.getLogger(getClass())
                .error("Could not find node recommendation servers: " + cause.getMessage(), ex);
            return Status.OK_STATUS;
        }
    }

    /**
     * Collects the servers offering recommendations and shows them in the table.
     * @return {@link Status#CANCEL_STATUS} if no server was found, {@link Status#OK_STATUS} otherwise
     */
    private IStatus internalRun() {
        // Each probe may block for up to the 5 s connect timeout, so the checks run in parallel to
        // overlap the waits. castOptional drops mounts that are not server mounts.
        AbstractContentProvider[] providers = ExplorerMountTable.getMountedContent().values().parallelStream()
                .flatMap(p -> ClassUtils.castOptional(ExplorerServerContentProvider.class, p).stream())
                .filter(this::offersRecommendations).toArray(AbstractContentProvider[]::new);

        List<ExplorerServerContentProvider> selectedProviders = ServerRecommendationSettings.getInstance().getSelectedContentProviders();

        // Reports nothing found only when neither a probe nor the saved selection yields a server.
        final boolean noServerFound = providers.length == 0 && selectedProviders.isEmpty();
        // update the GUI on the UI thread, unless the page was closed meanwhile
        Display.getDefault().asyncExec(() -> {
            if (m_serverList.getControl().isDisposed()) {
                return;
            }
            if (noServerFound) {
                // This placeholder row is a plain String, which the page filters out when it reads
                // checked elements.
                m_serverList.setInput(new String[] { "No suitable servers found." });
            } else {
                m_serverList.setInput(providers);
                // Checks are applied after setInput, because the saved providers only get rows
                // once the new input is set.
                m_serverList.setCheckedElements(selectedProviders.toArray());
            }
        });

        // CANCEL_STATUS makes the page's job listener set m_noServersFound, which keeps the update
        // button disabled.
        return noServerFound ? Status.CANCEL_STATUS : Status.OK_STATUS;
    }

    /**
     * Checks whether a server mount offers the node recommendations.
     *
     * @param provider the server to check
     * @return {@code true} if the server has the REST endpoint for recommendations
     */
    private boolean offersRecommendations(final ExplorerServerContentProvider provider) {
        // A previously selected mount is listed without probing, so the saved choice stays visible
        // and checked even while the server is unreachable.
        if (ServerRecommendationSettings.getInstance().getSelectedContentProviders().contains(provider)) {
            // mount formerly selected.
            return true;
        }

        Optional<URI> restAddress = provider.getRESTAddress();
        if (!restAddress.isPresent()) {
            // no REST address, no recommendations
            return false;
        }

        // check whether the endpoint answers with OK
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(5_000)
                .build();
        // HEAD checks that the endpoint exists without transferring a body. Only the connect phase
        // is limited, to 5 s.
        HttpHead request = new HttpHead(restAddress.get().toString() + "/v4/node-recommendations");

        try (CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .build()) {
            try (CloseableHttpResponse response = client.execute(request)) {
                // Only an exact 200 counts; any other status, such as 404, means no
                // recommendations.
                return response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK;
            }
        } catch (IOException ex) {
            // An I/O failure counts as "no recommendations" so one unreachable server does not
            // abort the whole scan.
            NodeLogger.getLogger(getClass())
                .warn("Could not check server '" + restAddress.get() + "': " + ex.getMessage(), ex);
            // swallow, return false in the end
            return false;
        }
    }
}
