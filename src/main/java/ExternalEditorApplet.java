/*
 * Downloads server content into a temporary file, opens it in an external editor, and posts the
 * edited file back when the page calls the upload handler. init reads page parameters and builds a
 * read-only status area; start creates the temp file, fills it from the download URL and launches
 * the editor; the upload and cancel handlers then send or delete that same file. Text content is
 * received as UTF-8, stored in the page's encoding and sent back as UTF-8, while other content is
 * copied byte for byte. All progress and errors are written to the status area as localized
 * messages.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Applet for editing downloaded content with an external editor and
 * uploading it back to the server.
 */
public class ExternalEditorApplet extends JApplet
{
    /**
     * Names of page parameters whose values getUrl resolves against the applet's code base.
     */
    private static final String APPLET_PARAM_UPLOAD_URL = "uploadUrl";
    private static final String APPLET_PARAM_DOWNLOAD_URL = "downloadUrl";

    private JTextArea _statusText;
    /**
     * Set by start and then shared with the upload and cancel handlers, which read or delete the
     * same file.
     */
    private File _tmpFile;
    private String _mimeType;
    private String _encoding;
    /**
     * Selects the character transcoding path in both directions, and whether a content-length
     * header is sent on upload.
     */
    private boolean _isText;
    /**
     * Stays null when the bundle cannot be loaded, in which case localize falls back to returning
     * the raw keys.
     */
    private ResourceBundle _bundle;

    private static String newline = "\n";


    public ExternalEditorApplet()
    {
        getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
    }


    @Override
    public void init()
    {
        try {
            // The locale comes from the lang parameter with an empty country; a missing bundle is
            // only printed, so init continues without one.
            _bundle = ResourceBundle.getBundle("applet", new Locale(getParameter("lang"),""));
        } catch (MissingResourceException ex) {
            ex.printStackTrace(System.err);
        }

        // setup UI:

        Container contentPane = getContentPane();
        // Color.decode accepts forms such as "#FFFFFF" or "0xFFFFFF".
        Color bgcolor = Color.decode(getParameter("bgcolor"));

        _mimeType = getParameter("mimeType");
        _encoding = getParameter("encoding");
        // For example, "text/html" with encoding "ISO-8859-1" gives true, while "text/plain" with
        // no encoding parameter gives false and is copied as raw bytes.
        _isText = _mimeType.startsWith("text/") && _encoding != null;

        _statusText = new JTextArea(10, 50);
        _statusText.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(_statusText);
        contentPane.add(scrollPane, BorderLayout.CENTER);

        contentPane.setBackground(bgcolor);
    }

    @Override
    public void start()
    {
        String editor = getParameter("editor");

        try {
            // create temp file to operate with our editor
            _tmpFile = File.createTempFile("nps-external-editor-", "."+getParameter("contentType"));
            _tmpFile.deleteOnExit();

            // When the editor parameter is missing or empty, nothing is downloaded and only a
            // message naming the content type is logged.
            if ((editor != null) && !editor.equals("")) {
                try {
                    // download the content from the server to the
                    // temporary file
                    URLConnection conn = getUrl(APPLET_PARAM_DOWNLOAD_URL).openConnection();
                    // This is -1 when the server sends no length, and the byte copy then reads
                    // until end of stream.
                    long contentLength = conn.getContentLength();
                    OutputStream out = new FileOutputStream(_tmpFile);
                    InputStream in = conn.getInputStream();
                    // Server bytes are decoded as UTF-8 and re-encoded in _encoding; the length is
                    // not passed because the character count differs from the byte count.
                    if ( _isText) {
                        Reader inReader = new InputStreamReader(in, "UTF-8");
                        Writer outWriter = new OutputStreamWriter(out, _encoding);
                        writeOut(inReader, outWriter, -1);
                        // The writer is closed before the raw streams so that buffered encoder
                        // output reaches the file.
                        outWriter.close();
                        inReader.close();
                    } else {
                        writeOut(in, out, contentLength);
                    }
                    in.close();
                    out.close();


                    log(localize("starting_editor", new String[] {editor}));
                    // The editor process is started without waiting for it to finish; the edited
                    // file is read only later, by the upload handler.
                    Runtime.getRuntime().exec(buildCommandLine(editor, _tmpFile.getAbsolutePath()));
                    log(localize("started_editor", new String[] {editor}));

                    log(localize("press_upload"));

                } catch (SecurityException ex) {
                    log(localize("unable_to_start_editor", new String[] {editor, ex.toString()}));
                    ex.printStackTrace(System.err);
                }
            } else {
                log(localize("could_not_start_editor", new String[] {getParameter("contentType")}));
            }
        } catch (IOException ex) {
            // Catches failures from temp file creation, the download and exec; a SecurityException
            // is handled by the inner catch instead.
            log(localize("io_error_while_starting_editor", new String[] {editor, ex.toString()}));
            ex.printStackTrace(System.err);
        }
    }


    private URL getUrl(String urlKey) throws IOException
    {
        try {
            return new URI(getCodeBase().toExternalForm())
                .resolve(getParameter(urlKey)).toURL();
        } catch (Exception e) {
            IOException newE = new IOException(localize("malformed_url", new String[] {e.toString()}));
            newE.initCause(e);
            throw newE;
        }
    }


    public void handleUploadButton()
    {
        // doPrivileged makes the file and network permission checks stop at this code's protection
        // domain instead of also including the calling frames.
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    handleUploadButtonInternal();
                    return null;
                }
            });
    }

    private void handleUploadButtonInternal()
    {
        log(localize("uploading", new String[] {_tmpFile.getAbsolutePath()}));

        try {
            // The length is taken before the upload and used both as the content-length header and
            // as the byte copy limit for binary content.
            long tmpFileLength = _tmpFile.length();

            InputStream in = new FileInputStream(_tmpFile);
            HttpURLConnection conn = (HttpURLConnection) getUrl(APPLET_PARAM_UPLOAD_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setAllowUserInteraction(false);
            conn.setUseCaches(false);
            if ( ! _isText) // text is sent as UTF-8, of another length
                conn.setRequestProperty("content-length", ""+tmpFileLength);
            // For example, "text/plain" is sent as "text/plain;charset=UTF-8".
            String httpContentType = _mimeType;
            if ( _isText)
                httpContentType += ";charset=UTF-8";
            conn.setRequestProperty("content-type", httpContentType);
            conn.connect();
            OutputStream out = conn.getOutputStream();
            if ( _isText) {
                Writer outWriter = new OutputStreamWriter(out, "UTF-8");
                Reader inReader = new InputStreamReader(in, _encoding);
                writeOut(inReader, outWriter, -1);
                outWriter.close();
                inReader.close();
            } else {
                writeOut(in, out, tmpFileLength);
            }
            in.close();
            out.close();
            // The response is read only after the body stream is closed. On 200 the temp file is
            // deleted; otherwise the server message is logged and the file is kept.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                log(conn.getResponseMessage());
            else
                _tmpFile.delete();
        } catch (FileNotFoundException ex) {
            log(localize("temp_file_not_found", new String[] {_tmpFile.getAbsolutePath(), ex.toString()}));
            ex.printStackTrace(System.err);
        } catch (IOException ex) {
            log(localize("io_error_while_uploading", new String[] {ex.toString()}));
            ex.printStackTrace(System.err);
        }
    }


    public void handleCancelButton()
    {
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    handleCancelButtonInternal();
                    return null;
                }
            });
    }

    private void handleCancelButtonInternal()
    {
        log(localize("canceled"));
        // The null check covers a start that never created the file.
        if (_tmpFile != null)
            _tmpFile.delete();
    }

    private void log(String message)
    {
        _statusText.append(message+newline);
    }

    private void writeOut(Reader in, Writer out, long contentLength) throws IOException
    {
        final int pipeBufferSize = 8192;
        int readed = 0;
        char[] buffer = new char[pipeBufferSize];
        // A negative length means copy until end of stream. With a length of 10000, the first read
        // of up to 8192 leaves the loop running, and a second read of 1808 brings the total to
        // 10000 and stops it.
        for (long allReaded = 0; ((contentLength<0) || ( allReaded < contentLength)) ;allReaded+=readed) {
            readed = in.read(buffer, 0, pipeBufferSize);
            if (readed > -1) {
                out.write(buffer, 0, readed);
            } else {
                break;
            }
        }
    }

    private void writeOut(InputStream in, OutputStream out, long contentLength) throws IOException
    {
        final int pipeBufferSize = 8192;
        int readed = 0;
        byte[] buffer = new byte[pipeBufferSize];
        // Byte counterpart of the character copy, with the same stop rules; here the length is
        // counted in bytes.
        for (long allReaded = 0; ((contentLength<0) || ( allReaded < contentLength)) ;allReaded+=readed) {
            readed = in.read(buffer, 0, pipeBufferSize);
            if (readed > -1) {
                out.write(buffer, 0, readed);
            } else {
                break;
            }
        }
    }

    /**
     * Returns the key itself when the key is missing, and also when _bundle is null, which makes
     * getString throw a NullPointerException.
     */
    private String localize(String key)
    {
        try {
            return _bundle.getString(key);
        } catch (MissingResourceException ex) {
            ex.printStackTrace(System.err);
            return key;
        } catch (NullPointerException ex) {
            ex.printStackTrace(System.err);
            return key;
        }
    }

    private String localize(String key, Object[] args)
    {
        // Placeholders such as {0} and {1} in the pattern are filled from args, and numbers are
        // formatted in the bundle's locale when there is one.
        MessageFormat f = new MessageFormat(localize(key));
        if (_bundle != null)
            f.setLocale(_bundle.getLocale());
        return f.format(args);
    }

    /**
     * Splits the command on spaces outside double quotes and appends the filename as the last
     * argument. For example, "\"C:\Program Files\ed.exe\" -n" with /tmp/a.txt gives [C:\Program
     * Files\ed.exe, -n, /tmp/a.txt].
     */
    public String[] buildCommandLine(String command, String filename)
    {
        ArrayList args = new ArrayList();

        boolean insideQuotes = false;
        char lastChar = 'X';
        StringBuffer currentToken = new StringBuffer();
        for(int c = 0; c < command.length(); c++) {
            char currentChar = command.charAt(c);
            switch (currentChar) {
            case '"':
                // An opening quote is not copied and sets lastChar itself before skipping the
                // shared update at the end of the loop.
                if ( ! insideQuotes) {
                    insideQuotes = true;
                    lastChar = currentChar;
                    continue;
                } else {
                    // A closing quote always ends a token, so an empty pair "" becomes an empty
                    // argument.
                    insideQuotes = false;
                    args.add(currentToken.toString());
                    currentToken = new StringBuffer();
                }
                break;
            case ' ':
                if ( ! insideQuotes) {
                    // Repeated spaces, or a space right after a closing quote, are skipped so that
                    // no empty token is added.
                    if ((lastChar == ' ') || (lastChar == '"')) {
                        lastChar = currentChar;
                        continue;
                    }
                    args.add(currentToken.toString());
                    currentToken = new StringBuffer();
                    break;
                }
                // a space inside quotes is part of the token
            default:
                currentToken.append(currentChar);
                break;
            }
            lastChar = currentChar;
        }
        String lastToken = currentToken.toString();
        if (lastToken.length() > 0)
            args.add(lastToken);

        // The filename is added as a single element, so spaces in the temp path never split it.
        args.add(filename);

        System.out.println("Launching: "+args);

        return (String[])args.toArray(new String[0]);
    }

}
