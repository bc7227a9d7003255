package kz.dravatia.dwss;

import javax.swing.JFrame;

/**
 * Выбор файла хранилища ключей: модальный диалог KNCA, возвращает выбранный путь или "".
 */
public class FileChooserDialog extends kz.gov.pki.knca.applet.filechooser.gui.FileChooserDialog {

    public FileChooserDialog(JFrame owner, String sExtension, String sDirectory) {
        super(owner, sExtension, sDirectory);
    }
}
