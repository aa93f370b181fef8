/*
 * Writes one XML element describing a file-system entry, using only java.io.File: its kind, mode
 * bits, size, modification time and name. On API 21 and later, create returns the subclass that
 * reads lstat data instead.
 */
package com.privino.connector.core;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.privino.connector.XmlWriter;

public class FileStatWriter {

    static FileStatWriter create() {
        if (AndroidCompat.getSdkVersion() >= 21)
            return new FileStatWriterApi21();
        else
            return new FileStatWriter();
    }

    /**
     * The parent is canonicalized first, so links in the directories above do not count. The entry
     * counts as a link only if resolving its last component changes the path, as when /data/x
     * points to /data/y.
     */
    public static boolean isSymlink(File file) throws IOException {
        if (file.getParent() != null) {
            File canon = file.getParentFile().getCanonicalFile();
            file = new File(canon, file.getName());
        }

        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    public void writeStat(XmlWriter w, String path) throws IOException {
        File f = new File(path);
        File fs = null;
        long st_mode = 0;

        // The link's mode is written only when the target resolves; the mode values are the POSIX
        // file-type bits for link, directory and regular file.
        if (isSymlink(f) == true) {
            w.startTag("symlink");
            w.writeAttribute("target", f.getCanonicalPath());

            try {
                fs = new File(f.getCanonicalPath());
                w.writeAttribute("targettype", isSymlink(fs) ? "symlink" : fs.isDirectory() ? "folder" : fs.isFile() ? "file" : "other");
                st_mode = 0120000;
                w.writeAttribute("mode", Long.toString(st_mode));
            } catch (IOException ex) {

            }
        } else {
            if (f.isDirectory()) {
                w.startTag("folder");
                st_mode = 0040000;
                w.writeAttribute("mode", Long.toString(st_mode));
            } else if (f.isFile()) {
                w.startTag("file");
                w.writeAttribute("size", Long.toString(f.length()));
                st_mode = 0100000;
                w.writeAttribute("mode", Long.toString(st_mode));
            } else {
                // Entries that are neither a folder nor a file get no mode attribute.
                w.startTag("other");
            }
        }

        // The time is in UTC. lastModified returns 0 for a missing file, which gives the epoch.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStamp = df.format(new Date(f.lastModified()));

        w.writeAttribute("modified", timeStamp);
        w.writeAttribute("name", f.getName());
        w.endTag();

    }
}
