/*
 * Stand-in for the KNCA applet library (stubs/knca, see README): a modal dialog listing the readers that hold
 * a token of the given storage (KeyStoreUtil.loadSlotList); the chosen reader is the storage path.
 */
package kz.gov.pki.knca.applet.tokenchooser.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

import kz.gov.pki.knca.applet.ResultWrapper;
import kz.gov.pki.knca.applet.exception.AECodes;

import org.apache.log4j.Logger;

import talralix.KeyStoreUtil;
import talralix.Storage;

public class TokenChooserDialog extends JDialog {

    private static Logger log = Logger.getLogger(TokenChooserDialog.class.getName());
    private final JList<String> readers;
    private boolean chosen = false;

    public TokenChooserDialog(Storage storage) {
        setTitle("Выберите устройство");
        setModal(true);
        List<String> slots = new ArrayList<String>();
        try {
            slots = KeyStoreUtil.loadSlotList(storage);
        } catch (Exception e) {
            // A failed lookup only leaves the list empty, so getSelectedStorage answers
            // EMPTY_TOKEN_LIST.
            log.error(e.getMessage(), e);
        }
        readers = new JList<String>(slots.toArray(new String[0]));
        if (!slots.isEmpty()) {
            readers.setSelectedIndex(0);
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closing the window without OK leaves chosen false, which also yields
                // EMPTY_TOKEN_LIST.
                chosen = true;
                setVisible(false);
            }
        });
        getContentPane().add(new JScrollPane(readers), BorderLayout.CENTER);
        getContentPane().add(ok, BorderLayout.SOUTH);
        setSize(320, 200);
        setLocationRelativeTo(null);
    }

    public ResultWrapper getSelectedStorage() {
        if (!chosen || readers.getSelectedValue() == null) {
            return new ResultWrapper(AECodes.EMPTY_TOKEN_LIST.toString());
        }
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(readers.getSelectedValue());
        return rw;
    }
}
