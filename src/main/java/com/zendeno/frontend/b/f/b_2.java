package com.zendeno.frontend.b.f;

import com.welneria.framework.e.a;
import com.zendeno.a.g_2;
import com.zendeno.a.i_2;

import net.miginfocom.swing.MigLayout;

import java.awt.Window;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The licence pane: name, company and key, and the result of the licence check. The window that
 * holds it shows no messages of its own: the pane reports in its status line.
 */
public class b_2 extends JPanel {
    private final JTextField name = new JTextField(30);
    private final JTextField company = new JTextField(30);
    private final JTextField key = new JTextField(30);
    private final JLabel status = new JLabel(" ");

    public b_2(Window owner) {
        super(new MigLayout("wrap 2", "[][grow,fill]"));
        add(new JLabel("Name:"));
        add(name);
        add(new JLabel("Company:"));
        add(company);
        add(new JLabel("Licence key:"));
        add(key);
        status.setName("status");
        add(status, "span 2");
        // The fields start out holding the licence of the repository.
        e();
    }

    /**
     * Takes the entered licence into the licence repository and checks it; the status line tells why
     * the check fails.
     */
    public boolean f() {
        // The trimmed entries are set on the repository's licence before the check.
        i_2 licence = g_2.a().m();
        licence.a(name.getText().trim());
        licence.b(company.getText().trim());
        licence.c(key.getText().trim());
        return check(licence);
    }

    private boolean check(i_2 licence) {
        // Cleared first so that an old message does not stay after a check that passes.
        status.setText(" ");
        // The check passes only when it returns -1. Each message replaces the one before in the
        // status line.
        return licence.a(null, (code, message) -> status.setText(message), false) == -1;
    }

    /**
     * Shows the licence of the licence repository, and the result of its check where the pane shows it
     * at once.
     */
    public void e() {
        i_2 licence = g_2.a().m();
        name.setText(licence.getName());
        company.setText(licence.getCompany());
        key.setText(licence.getKey());
        if (a.e())
            check(licence);
    }

    /**
     * Puts the focus into the first empty field, else into the key.
     */
    public void a() {
        // The fields are not trimmed, so a name of only spaces counts as filled.
        JTextField field = name.getText().isEmpty() ? name : company.getText().isEmpty() ? company : key;
        field.requestFocusInWindow();
    }
}
