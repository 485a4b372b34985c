/*
 * A stand-in for a web browser showing a page with the Java plug-in; not a browser.
 * It reads the page's <applet> and <param> tags, lays the applets out in one window,
 * one under another at their sizes with a status line under them, and gives them all
 * one AppletContext. Where a browser would open a page, showDocument prints the URL
 * and the target on standard output.
 *
 *   java -cp target/classes:target/test-classes AppletPage site/page.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletPage implements AppletContext {

    private static final Pattern APPLET = Pattern.compile ("<applet\\b([^>]*)>(.*?)</applet>",
	    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile ("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile ("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /** the page's URL: every applet's document base */
    final URL page;
    final Vector<Applet> applets = new Vector<> ();
    final Frame frame = new Frame ();
    final Label status = new Label ();

    public static void main (String[] args) throws Exception {
	URL url;
	try {
	    url = new URL (args[0]);
	} catch (MalformedURLException e) {
	    url = new File (args[0]).getAbsoluteFile ().toURI ().toURL ();
	}
	AppletPage page = new AppletPage (url);
	page.frame.addWindowListener (new WindowAdapter () {
	    public void windowClosing (WindowEvent e) {
		System.exit (0);
	    }
	});
	page.open ();
    }

    /**
     * reads the page and creates its applets, laid out in the window
     */
    AppletPage (URL page) throws Exception {
	this.page = page;
	String html;
	try (InputStream in = page.openStream ()) {
	    html = new String (in.readAllBytes (), StandardCharsets.UTF_8);
	}
	frame.setTitle (page.toString ());
	Panel panel = new Panel (null);
	int width = 0, height = 0;
	Matcher tag = APPLET.matcher (html);
	while (tag.find ()) {
	    Map<String, String> attributes = attributes (tag.group (1));
	    Map<String, String> params = new HashMap<> ();
	    Matcher param = PARAM.matcher (tag.group (2));
	    while (param.find ()) {
		Map<String, String> p = attributes (param.group (1));
		params.put (p.get ("name").toLowerCase (), p.get ("value"));
	    }
	    String code = attributes.get ("code").replaceFirst ("\\.class$", "");
	    Applet applet = (Applet) Class.forName (code).getDeclaredConstructor ().newInstance ();
	    String codebase = attributes.get ("codebase");
	    applet.setStub (new Stub (new URL (page, codebase == null ? "." : codebase), params));
	    int w = Integer.parseInt (attributes.get ("width"));
	    int h = Integer.parseInt (attributes.get ("height"));
	    applet.setBounds (0, height, w, h);
	    panel.add (applet);
	    applets.add (applet);
	    width = Math.max (width, w);
	    height += h;
	}
	panel.setPreferredSize (new Dimension (width, height));
	frame.add (panel, BorderLayout.CENTER);
	frame.add (status, BorderLayout.SOUTH);
    }

    private static Map<String, String> attributes (String text) {
	Map<String, String> attributes = new HashMap<> ();
	Matcher m = ATTRIBUTE.matcher (text);
	while (m.find ()) {
	    String value = m.group (2) != null ? m.group (2) : m.group (3) != null ? m.group (3) : m.group (4);
	    attributes.put (m.group (1).toLowerCase (), value);
	}
	return attributes;
    }

    /**
     * shows the window, then calls init() and start() on each applet
     */
    void open () {
	frame.pack ();
	frame.setVisible (true);
	for (Applet applet : applets) {
	    applet.init ();
	    applet.start ();
	}
    }

    public Image getImage (URL url) {
	return Toolkit.getDefaultToolkit ().createImage (url);
    }

    public Enumeration<Applet> getApplets () {
	return applets.elements ();
    }

    public void showDocument (URL url) {
	showDocument (url, "_self");
    }

    public void showDocument (URL url, String target) {
	System.out.println ("showDocument " + url + " " + target);
    }

    public void showStatus (String text) {
	status.setText (text);
	System.out.println ("showStatus " + text);
    }

    public AudioClip getAudioClip (URL url) {
	return null;
    }

    public Applet getApplet (String name) {
	return null;
    }

    public void setStream (String key, InputStream stream) {
    }

    public InputStream getStream (String key) {
	return null;
    }

    public Iterator<String> getStreamKeys () {
	return null;
    }

    /** what an applet of the page asks about itself */
    private class Stub implements AppletStub {
	private final URL codeBase;
	private final Map<String, String> params;

	Stub (URL codeBase, Map<String, String> params) {
	    this.codeBase = codeBase;
	    this.params = params;
	}

	public URL getDocumentBase () {
	    return page;
	}

	public URL getCodeBase () {
	    return codeBase;
	}

	public String getParameter (String name) {
	    return params.get (name.toLowerCase ());
	}

	public AppletContext getAppletContext () {
	    return AppletPage.this;
	}

	public boolean isActive () {
	    return false;
	}

	public void appletResize (int width, int height) {
	}
    }
}
