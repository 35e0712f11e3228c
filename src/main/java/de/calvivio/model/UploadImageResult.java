/*
 * Gson target; getFilename returns null when the answer lacks filename.
 */
package de.calvivio.model;

/**
 * Answer to a photo upload: the name under which the server stored the file.
 */
public class UploadImageResult {
    private String filename;

    public String getFilename() {
        return filename;
    }
}
