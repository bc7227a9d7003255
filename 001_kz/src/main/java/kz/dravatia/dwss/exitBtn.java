/*
 * Action listener that ends the whole JVM with status 0 when fired.
 */
package kz.dravatia.dwss;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class exitBtn implements ActionListener {
    public final void actionPerformed(final ActionEvent e) {
        System.exit(0);
    }
}
