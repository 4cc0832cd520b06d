package ebc;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Miscelaneous methods.
 *
 *
 */
public class Util {
    /**
     * Dumps the contents of a ResultSet, displaying each row.
     *
     * @param r the result set to print
     */
    public static void dump(ResultSet r) {
        // Prints the header row of column labels, then each row on its own line, tab-separated.
        // Each row starts with a newline, so nothing ends the last row. Errors are printed, not
        // thrown.
        try {
            ResultSetMetaData m = r.getMetaData();
            int i, size = m.getColumnCount();
            // JDBC columns are numbered from 1, so the range is 1..size inclusive.
            for (i = 1; i <= size; i++) {
                System.out.print(m.getColumnLabel(i) + '\t');
            }
            while (r.next()) {
                System.out.println();
                for (i = 1; i <= size; i++) {
                    System.out.print(r.getString(i));
                    System.out.print('\t');
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces oldString with newString in string.
     * 
     * @param string a String
     * @param oldString a String
     * @param newString a String
     * @return a String
     */
    public static final String replace(String string, String oldString, String newString) {
        StringBuffer result = new StringBuffer("");
        int pos, maxlength = string.length();
        int start = 0;
        int prev;
        int findlength = oldString.length();
        // With no match the loop is skipped and the result is a copy of string.
        pos = string.indexOf(oldString);
        if (pos < 0) {
            prev = maxlength;
            result = new StringBuffer(string);
        } else {
            prev = pos + findlength;
        }
        // Each search resumes after the previous match, so matches never overlap: replace("aaa",
        // "aa", "b") gives "ba". For replace("a-b-c", "-", "+") the pieces "a", "b" and then the
        // tail "c" are appended, giving "a+b+c".
        for (; pos >= 0; prev = pos + findlength) {
            result.append(string.substring(start, pos));
            result.append(newString);
            pos = string.indexOf(oldString, prev);
            start = prev;
            if (pos < 0) {
                // After the last match, append the remaining tail and stop.
                result.append(string.substring(start, maxlength));
                break;
            }
        }
        return result.toString();
    }

    /**
     * Removes from the s XML text all the tags and translates
     * the <code>&gt;</code> and <code>&lt;</code> to
     * <code>></code> and <code><</code>.
     *
     * @return the s without the XML tags
     */
    public static final String clearXML(String s) {
        char[] chars;
        int i;
        // Null or empty input is returned unchanged.
        if (s != null && s.length() > 0) {
            // Entities are decoded before tags are stripped, so escaped markup such as "&lt;b&gt;"
            // becomes a tag and is removed too.
            s = Util.replace(s, "&gt;", ">");
            s = Util.replace(s, "&lt;", "<");
            chars = s.toCharArray();
            boolean tok = false;
            StringBuffer ret = new StringBuffer(chars.length);
            StringBuffer in = new StringBuffer();

            for (i = 0; i < chars.length; i++) {
                switch (chars[i]) {
                    case '<':
                        tok = true;
                        break;
                    case '>':
                        tok = false;
                        s = in.toString();
                        // Only a tag whose whole text is exactly p or br (any case) adds line
                        // breaks. Other tags and their text are dropped.
                        if (s.equalsIgnoreCase("p")) {
                            ret.append("\n\n");
                        }
                        if (s.equalsIgnoreCase("br")) {
                            ret.append('\n');
                        }
                        in.setLength(0);
                        break;
                    default:
                        // Text after a '<' with no closing '>' is never copied out.
                        if (tok) {
                            in.append(chars[i]);
                        } else {
                            ret.append(chars[i]);
                        }
                }
            }
            s = ret.toString();
        }
        return s;
    }

    /**
     * Escapes SQL special characters so that SQL queries work well with
     * strings like: o’leary's dog.
     */
    public static final String sqlEscape(String s) {
        // Null gives an empty string, never null.
        if (s == null) {
            return "";
        }

        if (s.indexOf("'") == -1) {
            return s;
        } // no escaping needed

        StringBuffer aBuffer = new StringBuffer(s);
        int insertOffset = 0;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\'') {
                // Each earlier insert shifts later characters right by one, so the offset is
                // added. For "o'k's" the quotes at 1 and 3 get inserts at 1 and 4, giving
                // "o''k''s".
                aBuffer.insert(i + (insertOffset++), "'");
            }
        }
        return aBuffer.toString();
    }


    /************************* MISC Loaders ******************************/

    private static Canvas imageLoader = new Canvas();
    /**
     * Created on first use and then shared. The Canvas only serves as the tracker's component.
     */
    private static MediaTracker tracker = null;

    /**
     * Loads an image from a given URL. It uses java IO streams to fetch
     * the image bytes and then waits for the image to load through a
     * MediaTracker.
     *
     * @param imageUrl a URL
     * @return an Image
     * @throws java.io.IOException
     */
    public static final Image loadImage(URL imageUrl) throws IOException {
        Image img = Toolkit.getDefaultToolkit().createImage(getBytes(imageUrl));
        if (tracker == null) {
            tracker = new MediaTracker(imageLoader);
        }
        // Every image is added under ID 0 and removed after its wait, so the wait covers this image
        // alone.
        tracker.addImage(img, 0);
        try {
            // wait at most five seconds for the image to load
            tracker.waitForID(0, 5000);
        } catch (InterruptedException e) {
            // An interrupt or the 5 second timeout returns the image, which may not be fully
            // loaded.
            ;
        }
        tracker.removeImage(img, 0);
        return img;
    }

    public static final byte[] getBytes(URL url) throws IOException {
        int size, len;
        try (InputStream is = url.openStream()) {
            // available() is only a hint, used as the starting capacity, with 16 KB when it reports
            // nothing.
            size = is.available();
            if (size <= 0) {
                size = (16 * 1024);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
            byte[] buf = new byte[4096];
            // Reads until end of stream, so the result holds the whole content, whatever available()
            // reported.
            do {
                len = is.read(buf);
                if (len != -1) {
                    baos.write(buf, 0, len);
                }
            } while (len != -1);

            return baos.toByteArray();
        }
    }

    public static final URL saveStream(String url, String filePath) throws IOException {
        URL _url = new URL(url);
        File file = new File(filePath);
        try (InputStream is = _url.openStream(); FileOutputStream fos = new FileOutputStream(file)) {
            // Buffer size comes from available(), at least 4096 bytes.
            int len = is.available();
            if (len <= 0) {
                len = 4096;
            }
            byte[] buffer = new byte[len];
            do {
                len = is.read(buffer);
                if (len > 0) {
                    fos.write(buffer, 0, len);
                }
            } while (len > 0);
        }
        // Returns a file URL for the absolute path of the saved copy.
        return new URL("file", "", file.getAbsolutePath());
    }
}
