/*
 * Each add or remove rebuilds the list from the mount table, and init hides Default and Apply. A
 * removal reads the mount ID as the text before the first space of the selected entry, which works
 * because onAdd rejects IDs that contain spaces. An address field left blank is stored as no
 * address.
 */
package com.talbetia.workbench.stubs;

import java.net.URI;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

/**
 * Stand-in for the host application's mount-point preference page: lists the mounts and adds or
 * removes a server mount through {@link ExplorerMountTable} at once.
 */
public class MountPointPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private List m_mounts;

    private Text m_id;

    private Text m_rest;

    private Text m_web;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final IWorkbench workbench) {
        noDefaultAndApplyButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createContents(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        m_mounts = new List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.heightHint = 120;
        m_mounts.setLayoutData(gd);
        m_id = createField(composite, "Mount ID:");
        m_rest = createField(composite, "REST address:");
        m_web = createField(composite, "Web address:");

        Button add = new Button(composite, SWT.PUSH);
        add.setText("Add server mount");
        add.addListener(SWT.Selection, e -> onAdd());
        Button remove = new Button(composite, SWT.PUSH);
        remove.setText("Remove selected");
        remove.addListener(SWT.Selection, e -> {
            if (m_mounts.getSelectionIndex() >= 0) {
                ExplorerMountTable.unmount(m_mounts.getItem(m_mounts.getSelectionIndex()).split(" ")[0]);
                fillList();
            }
        });
        fillList();
        return composite;
    }

    private static Text createField(final Composite parent, final String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    private void onAdd() {
        String id = m_id.getText().trim();
        if (id.isEmpty() || id.contains(" ") || id.contains("/")
            || ExplorerMountTable.getMountedContent().containsKey(id)) {
            setErrorMessage("Enter a new mount ID without spaces or slashes.");
            return;
        }
        try {
            ExplorerMountTable.mount(new ExplorerServerContentProvider(id, toUri(m_rest), toUri(m_web)));
        } catch (IllegalArgumentException ex) {
            setErrorMessage("Invalid address: " + ex.getMessage());
            return;
        }
        setErrorMessage(null);
        m_id.setText("");
        m_rest.setText("");
        m_web.setText("");
        fillList();
    }

    private static URI toUri(final Text text) {
        String s = text.getText().trim();
        return s.isEmpty() ? null : URI.create(s);
    }

    private void fillList() {
        m_mounts.removeAll();
        for (AbstractContentProvider p : ExplorerMountTable.getMountedContent().values()) {
            String s = p.getMountID();
            if (p instanceof ExplorerServerContentProvider) {
                ExplorerServerContentProvider server = (ExplorerServerContentProvider)p;
                s += "  REST: " + server.getRESTAddress().map(URI::toString).orElse("-") + "  web: "
                    + server.getWebAddress().map(URI::toString).orElse("-");
            }
            m_mounts.add(s);
        }
    }
}
