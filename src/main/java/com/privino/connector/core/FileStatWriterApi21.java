/*
 * Describes a file-system entry from lstat data on API 21 and later. The XML element gets type,
 * size, three timestamps, owner, group, raw mode and inode. lstat does not follow links, so a link
 * is reported as such, and stat then classifies what it points to. Any failure falls back to the
 * File-based superclass output.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.privino.connector.XmlWriter;

@TargetApi(21)
class FileStatWriterApi21 extends FileStatWriter {
    
    static {
        probeLstat();
    }
    
    /**
     * Runs when the class loads and looks up Os.lstat by reflection; a missing method is ignored.
     */
    static void probeLstat() {
        try {
            Os.class.getMethod("lstat", String.class);
        } catch(NoSuchMethodException ex) {
            
        }
    }

    // File type bits of st_mode: 0170000 mask, 0120000 link, 0040000 dir, 0100000 regular, 0060000 block
    @Override
    public void writeStat(XmlWriter w, String path) throws IOException {
        try {
            StructStat st = Os.lstat(path);
            
            if ((st.st_mode & 0170000) == 0120000) {
                w.startTag("symlink");
                String target = Os.readlink(path);
                w.writeAttribute("target", target);
                
                try {
                    // stat follows the link. If it fails, as for a dangling link, targettype is
                    // written as invalid.
                    StructStat st2 = Os.stat(path);
                    w.writeAttribute("targettype", (st2.st_mode & 0170000) == 0040000 ? "folder" : 
                        (st2.st_mode & 0170000) == 0100000 ? "file" :
                        (st2.st_mode & 0170000) == 0120000 ? "symlink" : 
                            (st2.st_mode & 0170000) == 0060000 ? "block" : "other");
                } catch(ErrnoException ex) {
                    w.writeAttribute("targettype", "invalid");
                }
            } else if ((st.st_mode & 0170000) == 0040000) {
                w.startTag("folder");
            } else if ((st.st_mode & 0170000) == 0100000) {
                w.startTag("file");
                w.writeAttribute("size", Long.toString(st.st_size));
            } else if ((st.st_mode & 0170000) == 0060000) {
                w.startTag("block");
            } else {
                w.startTag("other");
            }
            
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            // StructStat times are in seconds, so they are scaled to milliseconds for Date.
            w.writeAttribute("modified", df.format(new Date(st.st_mtime * 1000)));
            w.writeAttribute("created", df.format(new Date(st.st_ctime * 1000)));
            w.writeAttribute("accessed", df.format(new Date(st.st_atime * 1000)));
            w.writeAttribute("owner", Long.toString(st.st_uid));
            w.writeAttribute("group", Long.toString(st.st_gid));
            w.writeAttribute("mode", Long.toString(st.st_mode));
            w.writeAttribute("inode", Long.toString(st.st_ino));
            
            // The name is the text after the last slash: /sdcard/Music gives Music. A path with no
            // slash is used whole, since lastIndexOf returns -1 and the substring starts at 0.
            w.writeAttribute("name", path.substring(path.lastIndexOf('/') + 1));
            w.endTag();
        } catch(Exception e) {
            super.writeStat(w, path);
            
        }
    }
    
}
