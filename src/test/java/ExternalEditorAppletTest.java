/*
 * Runs ExternalEditorApplet end to end against an HttpServer that, on any path, answers GET with
 * the bytes in _document and records each POST's body and Content-Type. startApplet passes the
 * page parameters through an AppletStub, then init and start. The editor command is a shell script
 * that copies the file it receives to "seen" and overwrites it, so the tests can check both the
 * downloaded and the uploaded bytes. Each test waits for that script through waitForEditor before
 * pressing Upload or Cancel, and reads the applet's messages from its text area.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the applet as a browser does, with a small HTTP server on
 * 127.0.0.1 in place of the CMS. Needs a display (xvfb-run).
 */
public class ExternalEditorAppletTest
{
    private static final String TEXT = "Grüße, café";

    @Rule
    public TemporaryFolder _dir = new TemporaryFolder();

    private HttpServer _server;
    /**
     * JUnit builds a new instance for each test method, so these fields start over at these values
     * in every test.
     */
    private byte[] _document = TEXT.getBytes(StandardCharsets.UTF_8);
    private int _uploadStatus = 200;
    private byte[] _uploaded;
    private String _uploadedType;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; startApplet reads it back from getAddress.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            byte[] body = _document;
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                _uploaded = exchange.getRequestBody().readAllBytes();
                _uploadedType = exchange.getRequestHeaders().getFirst("Content-Type");
                body = new byte[0];
                status = _uploadStatus;
            }
            // A length of -1 sends no body; 0 would announce a chunked body of unknown length
            // instead.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
    }

    @After
    public void stopServer()
    {
        _server.stop(0);
    }

    /** The editor keeps a copy of the file as downloaded, then writes "edited é" into it in ISO-8859-1. */
    private String editor()
    {
        String dir = _dir.getRoot().getAbsolutePath();
        // sh -c takes the first argument after the script, which is the file path the applet
        // appends, as $0. The path goes into "p" first and is then renamed to "done", so "done"
        // only ever exists with its full contents.
        return "sh -c \"cp $0 " + dir + "/seen; printf 'edited \\351' > $0; echo $0 > " + dir + "/p; mv "
            + dir + "/p " + dir + "/done\"";
    }

    private ExternalEditorApplet startApplet(String mimeType, String encoding, String editor) throws Exception
    {
        final URL codeBase = new URL("http://127.0.0.1:" + _server.getAddress().getPort() + "/applet/");
        final Map<String, String> params = new HashMap<>();
        // The server context at "/" matches every path, so whichever URL these relative paths
        // resolve to reaches the same handler.
        params.put("downloadUrl", "../cms/doc?get");
        params.put("uploadUrl", "../cms/doc?put");
        params.put("editor", editor);
        params.put("mimeType", mimeType);
        params.put("encoding", encoding);
        params.put("contentType", "txt");
        params.put("lang", "en");
        params.put("bgcolor", "#ffffff");

        ExternalEditorApplet applet = new ExternalEditorApplet();
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        applet.start();
        return applet;
    }

    /** Waits for the editor to finish; returns the file it was given. */
    private File waitForEditor() throws Exception
    {
        File done = new File(_dir.getRoot(), "done");
        // Polls for up to 100 × 100 ms, about 10 seconds. If "done" never appears, readAllBytes
        // throws and the test fails.
        for (int i = 0; i < 100 && !done.exists(); i++)
            Thread.sleep(100);
        return new File(new String(Files.readAllBytes(done.toPath()), StandardCharsets.UTF_8).trim());
    }

    private byte[] seen() throws Exception
    {
        return Files.readAllBytes(new File(_dir.getRoot(), "seen").toPath());
    }

    private static String status(ExternalEditorApplet applet)
    {
        // Expects the first child of the content pane to be a JScrollPane whose view is a
        // JTextArea; any other layout throws ClassCastException.
        JScrollPane pane = (JScrollPane) applet.getContentPane().getComponent(0);
        return ((JTextArea) pane.getViewport().getView()).getText();
    }

    @Test
    public void startDownloadsTextInTheFileEncodingAndStartsTheEditor() throws Exception
    {
        ExternalEditorApplet applet = startApplet("text/plain", "ISO-8859-1", editor());
        waitForEditor();
        // The server sends UTF-8 bytes, yet the editor must see the same text encoded in the
        // ISO-8859-1 "encoding" parameter.
        assertArrayEquals(TEXT.getBytes(StandardCharsets.ISO_8859_1), seen());
        assertTrue(status(applet), status(applet).contains("Editor " + editor() + " started."));
        assertTrue(status(applet).contains("Save your changes in the editor, then press Upload."));
    }

    @Test
    public void uploadSendsTextAsUtf8AndOtherDocumentsByteForByte() throws Exception
    {
        ExternalEditorApplet text = startApplet("text/plain", "ISO-8859-1", editor());
        File file = waitForEditor();
        text.handleUploadButton();
        // The editor wrote ISO-8859-1, but the upload must arrive as UTF-8.
        assertArrayEquals("edited é".getBytes(StandardCharsets.UTF_8), _uploaded);
        assertEquals("text/plain;charset=UTF-8", _uploadedType);
        assertTrue(status(text).contains("Uploading " + file.getAbsolutePath()));

        // Without this delete, the second waitForEditor would return at once on the first run's
        // "done" file.
        new File(_dir.getRoot(), "done").delete();
        _document = new byte[] {1, (byte) 0xe9, 0, (byte) 0xff};
        ExternalEditorApplet binary = startApplet("application/octet-stream", null, editor());
        waitForEditor();
        assertArrayEquals(_document, seen());
        binary.handleUploadButton();
        // With no encoding and a non-text type, the upload must be exactly the ISO-8859-1 bytes
        // the editor wrote, not re-encoded.
        assertArrayEquals("edited \u00e9".getBytes(StandardCharsets.ISO_8859_1), _uploaded);
        assertEquals("application/octet-stream", _uploadedType);
    }

    @Test
    public void cancelDeletesTheTempFile() throws Exception
    {
        ExternalEditorApplet applet = startApplet("text/plain", "ISO-8859-1", editor());
        File file = waitForEditor();
        assertTrue(file.exists());
        applet.handleCancelButton();
        assertFalse(file.exists());
        assertTrue(status(applet).contains("Editing canceled, the temporary file is deleted."));
    }

    @Test
    public void buildCommandLineSplitsQuotedProgramAndArguments()
    {
        ExternalEditorApplet applet = new ExternalEditorApplet();
        // The quotes keep the path with its space as one word, the double space yields no empty
        // argument, and the file comes last.
        assertArrayEquals(new String[] {"/opt/My Editor/edit", "-n", "--wait", "/tmp/doc.txt"},
            applet.buildCommandLine("\"/opt/My Editor/edit\"  -n --wait", "/tmp/doc.txt"));
    }

    @Test
    public void startWithoutEditorNamesTheContentType() throws Exception
    {
        ExternalEditorApplet applet = startApplet("text/plain", "ISO-8859-1", null);
        assertTrue(status(applet).contains("Could not start an editor: none is set for content type txt."));
    }

    @Test
    public void uploadErrorShowsTheServersMessageAndKeepsTheFile() throws Exception
    {
        ExternalEditorApplet applet = startApplet("text/plain", "ISO-8859-1", editor());
        File file = waitForEditor();
        // Set before pressing Upload so that this POST is answered 403, whose reason phrase
        // "Forbidden" the applet must show. The file must survive, and after the status is reset a
        // second upload must succeed and delete it.
        _uploadStatus = 403;
        applet.handleUploadButton();
        assertTrue(status(applet), status(applet).contains("Forbidden"));
        assertTrue("the edits stay for another try", file.exists());
        _uploadStatus = 200;
        applet.handleUploadButton();
        assertArrayEquals("edited é".getBytes(StandardCharsets.UTF_8), _uploaded);
        assertFalse(file.exists());
    }
}
