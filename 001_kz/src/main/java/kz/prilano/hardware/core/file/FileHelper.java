package kz.prilano.hardware.core.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Работа с файлами для аплета
 */
public class FileHelper {

    /**
     * Существует ли файл
     */
    public boolean isFileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Сохранить данные в файл
     */
    public void saveData(byte[] data, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Загрузить данные из файла
     */
    public byte[] loadData(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Размер файла
     */
    public Integer getFileSize(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("File '" + path + "' does not exists");
        }
        return (int) file.length();
    }

    /**
     * Диалог выбора файла
     *
     * extensions - расширения файлов (null - все файлы)
     * description - описание типа файлов
     * type - JFileChooser.OPEN_DIALOG или JFileChooser.SAVE_DIALOG
     */
    public String createDialog(List<String> extensions, String description, int type) {
        return createDialog(extensions, description, type, JFileChooser.FILES_ONLY);
    }

    /**
     * Диалог выбора файла или директории
     *
     * selectionMode - JFileChooser.FILES_ONLY или JFileChooser.DIRECTORIES_ONLY
     * возвращает путь или пустую строку, если выбор отменен
     */
    public String createDialog(List<String> extensions, String description, int type, int selectionMode) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(type);
        chooser.setFileSelectionMode(selectionMode);
        if (extensions != null && !extensions.isEmpty()) {
            chooser.setFileFilter(new FileNameExtensionFilter(description,
                    extensions.toArray(new String[extensions.size()])));
        }
        int result = type == JFileChooser.SAVE_DIALOG ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
        if (result != JFileChooser.APPROVE_OPTION) {
            return "";
        }
        return chooser.getSelectedFile().getAbsolutePath();
    }
}
