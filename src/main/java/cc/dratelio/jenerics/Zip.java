package cc.dratelio.jenerics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs one file into a zip beside it and reads the entry of such a zip back.
 */
public class Zip {

    /**
     * Packs folder + fileName into folder + fileName + ".zip", as one entry named fileName.
     */
    public static void createZip(String fileName, String folder) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(folder + fileName + ".zip"));
        zos.putNextEntry(new ZipEntry(fileName));
        MainActivity.writeExtractedFileToDisk(new FileInputStream(folder + fileName), zos);
    }

    /**
     * Returns the stream positioned at the archive's first file entry, or null when it has none.
     */
    public static ZipInputStream getFileFromZip(InputStream zipFileStream) throws IOException {
        ZipInputStream zis = new ZipInputStream(zipFileStream);
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (!ze.isDirectory()) {
                return zis;
            }
        }
        zis.close();
        return null;
    }
}
