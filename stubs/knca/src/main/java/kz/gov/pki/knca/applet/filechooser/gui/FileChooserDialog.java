/*
 * Stand-in for the KNCA applet library (stubs/knca, see README): a modal dialog that asks for a key file
 * with the given extension; the constructor returns once the user has chosen or cancelled.
 */
package kz.gov.pki.knca.applet.filechooser.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileChooserDialog extends JDialog {

    private String selectedFilePath = "";

    public FileChooserDialog(JFrame owner, String fileExtension, String currentDirectory) {
        super(owner, "Выберите файл хранилища ключей", true);
        final JFileChooser chooser = new JFileChooser(currentDirectory == null || currentDirectory.isEmpty() ? null : currentDirectory);
        if (fileExtension != null && !fileExtension.isEmpty()) {
            chooser.setFileFilter(new FileNameExtensionFilter(fileExtension, fileExtension.split("[,;| ]+")));
        }
        chooser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) && chooser.getSelectedFile() != null) {
                    selectedFilePath = chooser.getSelectedFile().getAbsolutePath();
                }
                setVisible(false);
            }
        });
        getContentPane().add(chooser, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /** The chosen file, "" when the user cancelled. */
    public String getSelectedFilePath() {
        return selectedFilePath;
    }
}
