// Plays the web page's part, as no browser runs applets any more: creates the
// applet, hands it the page's parameters and code base, and has the page's
// Upload and Cancel buttons.
// Run: java -cp target/classes example/AppletPage.java CODEBASE name=value ...
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class AppletPage
{
    public static void main(String[] args) throws Exception
    {
        // A missing first argument throws ArrayIndexOutOfBoundsException before anything is shown.
        URL codeBase = new URL(args[0]);
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // The split is at the first '=', so a value may itself contain '='. An argument with
            // no '=' makes indexOf return -1, and substring then throws.
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        ExternalEditorApplet applet = new ExternalEditorApplet();
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            // The document base and the code base are the same URL, so both are taken from the
            // first argument.
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });

        JButton upload = new JButton("Upload");
        upload.addActionListener(e -> applet.handleUploadButton());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> applet.handleCancelButton());
        JPanel buttons = new JPanel();
        buttons.add(upload);
        buttons.add(cancel);

        JFrame frame = new JFrame("ExternalEditorApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        // Called in a browser's order, init before start, and before the frame is shown.
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
    }
}
