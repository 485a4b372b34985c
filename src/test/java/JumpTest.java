/*
 * Writes pages of Jump applets into a temporary folder and opens them through AppletPage. There,
 * showDocument is redirected into a list, and the tests check Jump's links, images and error text,
 * reading private fields by reflection. Index files and images arrive on other threads, so the
 * tests poll with await before asserting. Mouse events go through EventQueue.invokeAndWait, so
 * each one is handled before the next assertion. Every page opened is kept so close() can stop its
 * applets and dispose its window after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives Jump as a page joins it: its parameters, init() and start() through the
 * stand-in page of stubs/, the icons of site/ (five 32 pixel icons a strip) and an
 * index file that each test writes, and the mouse as the AWT dispatches it.
 */
public class JumpTest {

    /**
     * A fresh root for each test, so index files, pages and copied icons written by one test are
     * never seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    /**
     * Every page opened, kept even when an assertion fails, so close() can still tear it down.
     */
    private final List<AppletPage> pages = new ArrayList<> ();

    /** what the pages asked the browser to show */
    private final List<String> shown = new ArrayList<> ();

    @After
    public void close () {
	// The applets were started by AppletPage.open, so each one is stopped before its window is
	// disposed.
	for (AppletPage page : pages) {
	    for (Applet applet : page.applets) applet.stop ();
	    page.frame.dispose ();
	}
    }

    private Path path (String name) {
	return folder.getRoot ().toPath ().resolve (name);
    }

    private Path file (String name, String text) throws Exception {
	return Files.write (path (name), text.getBytes ("UTF-8"));
    }

    /**
     * Parameters come in name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * at params[i + 1]. For example, applet(300, "link1", "h") gives a 300 by 40 tag with one
     * param line.
     */
    private static String applet (int width, String... params) {
	String tag = "<applet code=Jump width=" + width + " height=40>\n";
	for (int i = 0; i < params.length; i += 2) {
	    tag += "<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n";
	}
	return tag + "</applet>\n";
    }

    /** opens the page at url, in the folder with site/'s icons, and returns its applets */
    private List<Applet> open (URL url) throws Exception {
	// Paths.get is relative, so the tests must run with the project root as working directory. The
	// icons are copied only once into each folder.
	for (String icon : new String[] {"up.png", "down.png"}) {
	    if (! Files.exists (path (icon))) Files.copy (Paths.get ("site", icon), path (icon));
	}
	// Records each request as "url target" instead of printing it, so tests can compare what Jump
	// asked to show.
	AppletPage page = new AppletPage (url) {
	    public void showDocument (URL where, String target) {
		shown.add (where + " " + target);
	    }
	};
	pages.add (page);
	page.open ();
	return page.applets;
    }

    /** opens p.html with one Jump given these parameters */
    private Jump open (int width, String... params) throws Exception {
	// Always rewrites p.html and returns the first applet on it.
	return (Jump) open (file ("p.html", applet (width, params)).toUri ().toURL ()).get (0);
    }

    private Jump open (String... params) throws Exception {
	// 300 pixels leaves room for five 32 pixel icons.
	return open (300, params);
    }

    private URL url (String name) throws Exception {
	return path (name).toUri ().toURL ();
    }

    private static void await (BooleanSupplier condition) throws Exception {
	// The condition is checked before each 20 ms sleep, so one already true returns at once;
	// otherwise it fails after 10 seconds.
	for (long end = System.currentTimeMillis () + 10000; ! condition.getAsBoolean (); Thread.sleep (20)) {
	    assertTrue ("timed out", System.currentTimeMillis () < end);
	}
    }

    private static Object field (Jump jump, String name) throws Exception {
	java.lang.reflect.Field f = Jump.class.getDeclaredField (name);
	f.setAccessible (true);
	return f.get (jump);
    }

    private static void awaitIndex (Jump jump) throws Exception {
	await (() -> {
	    try {
		// Stops waiting on either outcome, so tests that expect an errMsg wait here too.
		return (Boolean) field (jump, "readFinished") || field (jump, "errMsg") != null;
	    } catch (Exception e) {
		// BooleanSupplier cannot throw checked exceptions, so a reflection failure is rethrown as
		// an AssertionError.
		throw new AssertionError (e);
	    }
	});
    }

    private static JumpLink link (Jump jump, int i) {
	return (JumpLink) jump.JumpLinks.elementAt (i);
    }

    /** the mouse at x, y of the bar, dispatched on the AWT's event thread */
    private static void mouse (Jump jump, int id, int x, int y) throws Exception {
	// Click count 1, no modifiers, not a popup trigger. invokeAndWait returns only after dispatch,
	// so the next assertion sees the result.
	EventQueue.invokeAndWait (() -> jump.dispatchEvent (new MouseEvent (jump, id, 0, 0, x, y, 1, false)));
    }

    /** the link leads to the page name of the test's folder */
    private void assertLink (JumpLink jl, String name, String title, String target) throws Exception {
	assertEquals (url (name).toString (), jl.fullURL ().toString ());
	assertEquals (title, jl.title);
	assertEquals (target, jl.target);
    }

    /**
     * Four links give only a type letter and take their URLs from index.txt; link5 gives its own
     * URL and title.
     */
    private static final String[] BAR = {"icons", "up.png,down.png", "index", "index.txt",
	"link1", "h", "link2", "p", "link3", "l", "link4", "r", "link5", "b,docs/intro.html,Docs"};

    @Test
    public void barFromParameters () throws Exception {
	Jump jump = open ("icons", "up.png,down.png", "link1", "h,,Home", "link2", "d,a.html,A",
			  "link3", "p", "link4", "r,n.html", "link5", "d,b.html");
	// Link i is expected to span 32 * i to 32 * i + 31; for example, link 2 covers 64 to 95.
	assertEquals (5, jump.numJumpLinks);
	// Images load asynchronously, so the test waits for the last link's images before checking all
	// five.
	await (() -> link (jump, 4).grayImage != null && link (jump, 4).downImage != null);
	for (int i = 0; i < 5; i++) {
	    JumpLink jl = link (jump, i);
	    assertEquals (32 * i, jl.xStart);
	    assertEquals (32 * i + 31, jl.xEnd);
	    assertTrue (jl.upImage != null && jl.grayImage != null && jl.downImage != null);
	}
	// The asserts expect a link with an empty URL field, or the r link here with no index, to have
	// no URL available.
	assertFalse (link (jump, 0).isURLAvailable ());
	assertTrue (link (jump, 1).isURLAvailable ());
	assertFalse (link (jump, 3).isURLAvailable ());
    }

    @Test
    public void indexGivesTheLinksOfThePage () throws Exception {
	// The expected targets show "_self" as the default and "main" taken from the after.html
	// record's sixth field.
	file ("index.txt", "HI0;2\n3;1;./\n5;1;1;home.html;Home page\n5;2;1;guide.html;Guide;;0\n"
	      + "5;3;1;before.html;Before\n5;4;1;p.html;This page;;2\n5;5;1;after.html;After;main\n");
	Jump jump = open (BAR);
	awaitIndex (jump);
	assertLink (link (jump, 0), "home.html", "Home page", "_self");
	assertLink (link (jump, 1), "guide.html", "Guide", "_self");
	assertLink (link (jump, 2), "before.html", "Before", "_self");
	assertLink (link (jump, 3), "after.html", "After", "main");
	assertLink (link (jump, 4), "docs/intro.html", "Docs", "_self");
    }

    @Test
    public void indexRules () throws Exception {
	// the page is the first record, and listed with a fragment; an unknown record
	// before it is passed over, and the broken record after the next is never read
	file ("index.txt", "HI0;2\n3;1;./\n7;unknown\n5;1;1;p.html#top;This page\n5;2;1;n.html;Next\n5;3;1;broken\n");
	Jump jump = open (BAR);
	awaitIndex (jump);
	// Neither the skipped unknown record nor the fragment on the page's own entry may set an
	// errMsg.
	assertNull (field (jump, "errMsg"));
	assertFalse (link (jump, 0).isURLAvailable ());
	assertLink (link (jump, 3), "n.html", "Next", "_self");
    }

    @Test
    public void tipAndStatus () throws Exception {
	String title = "A title long enough to need more than one line of tip";
	Jump jump = open (160, "icons", "up.png,down.png", "link1", "d,a.html," + title);
	await (() -> link (jump, 0).upImage != null);
	// x 10 lies in the first icon's 0 to 31, and the status line is expected to show the URL as
	// given, not resolved.
	mouse (jump, MouseEvent.MOUSE_MOVED, 10, 10);
	assertEquals ("a.html", pages.get (0).status.getText ());
	JumpLink jl = link (jump, 0);
	await (() -> jl.setTipPos);
	FontMetrics fm = jump.getFontMetrics (jump.getFont ());
	assertTrue (jl.tipLines.size () > 1);
	// Each wrapped line must fit the 160 pixel applet, measured with the applet's own font.
	for (Object line : jl.tipLines) assertTrue (fm.stringWidth ((String) line) <= 160);
    }

    @Test
    public void pressAndReleaseShowsThePage () throws Exception {
	Jump jump = open ("icons", "up.png,down.png", "link1", "d,a.html,A", "link2", "d,b.html,B,frame");
	await (() -> link (jump, 1).upImage != null);
	// A release 2 pixels from the press still counts as a click. The shown list follows click
	// order, with link2's fourth field as its target.
	mouse (jump, MouseEvent.MOUSE_PRESSED, 10, 10);
	mouse (jump, MouseEvent.MOUSE_RELEASED, 12, 10);
	mouse (jump, MouseEvent.MOUSE_PRESSED, 100, 10);
	mouse (jump, MouseEvent.MOUSE_RELEASED, 100, 10);
	assertEquals (List.of (url ("a.html") + " _self", url ("b.html") + " frame"), shown);
    }

    @Test
    public void dragOffTheIconShowsNothing () throws Exception {
	Jump jump = open ("icons", "up.png,down.png", "link1", "d,a.html,A");
	await (() -> link (jump, 0).upImage != null);
	mouse (jump, MouseEvent.MOUSE_PRESSED, 10, 10);
	assertTrue (link (jump, 0).inDownState);
	// Dragging off the icon clears its down state, so the release that follows shows nothing.
	mouse (jump, MouseEvent.MOUSE_DRAGGED, 200, 10);
	assertFalse (link (jump, 0).inDownState);
	mouse (jump, MouseEvent.MOUSE_RELEASED, 200, 10);
	assertEquals (List.of (), shown);
    }

    @Test
    public void slaveCopiesTheMastersBar () throws Exception {
	file ("index.txt", "HI0;2\n5;1;;home.html;Home\n5;2;;p.html;This page\n");
	List<Applet> applets = open (file ("p.html", applet (300, BAR) + applet (300, "slave", "yes")).toUri ().toURL ());
	Jump master = (Jump) applets.get (0), slave = (Jump) applets.get (1);
	// The slave has only the "slave" parameter, so reaching five links means it copied the
	// master's bar built from BAR.
	await (() -> slave.JumpLinks.size () == 5);
	assertEquals (url ("home.html").toString (), link (slave, 0).url);
	assertEquals (link (master, 4).xStart, link (slave, 4).xStart);
    }

    @Test
    public void parametersReadByPHDUtils () throws Exception {
	// The Java escapes leave a literal backslash-u sequence in the value; Jump is expected to
	// decode it and the \n into "aA\n".
	Jump jump = open ("icons", "up.png,down.png", "link1", "d,a\\u0041\\n", "font", "serif 14pt bold italic",
			  "width", " 12 ", "height", "tall");
	assertEquals ("aA\n", link (jump, 0).url);
	assertEquals (new java.awt.Font ("Serif", java.awt.Font.BOLD | java.awt.Font.ITALIC, 14), jump.getFont ());
	// " 12 " is read as 12 despite its spaces, while the unparsable "tall" and the absent "depth"
	// both fall back to 7.
	assertEquals (12, PHDUtils.getIntParameter (jump, "width", 7));
	assertEquals (7, PHDUtils.getIntParameter (jump, "height", 7));
	assertEquals (7, PHDUtils.getIntParameter (jump, "depth", 7));
    }

    @Test
    public void errorsShowInPlaceOfTheBar () throws Exception {
	String[][] cases = {
	    {"No 'link1' parameter, etc.", "icons", "up.png,down.png"},
	    {"Bad 'icons' parameter", "icons", "up.png", "link1", "h"},
	    {"Unrecognised URL type character 'x' in parameter link1", "icons", "up.png,down.png", "link1", "x,a.html", "link2", "h"},
	    {"Could not read index file: missing.txt", "icons", "up.png,down.png", "index", "missing.txt", "link1", "h"},
	    {"JumpIndexFile fail: 5;one;;p.html;Page", "icons", "up.png,down.png", "index", "bad.txt", "link1", "h"},
	};
	// The record has "one" where a number is expected, so the error quotes the whole line.
	file ("bad.txt", "HI0;2\n5;one;;p.html;Page\n");
	for (String[] c : cases) {
	    // Drops the expected message; each case rewrites p.html and opens a new page.
	    Jump jump = open (java.util.Arrays.copyOfRange (c, 1, c.length));
	    awaitIndex (jump);
	    assertEquals (c[0], field (jump, "errMsg"));
	}
    }

    @Test
    public void folderAsDocumentBaseNeedsMe () throws Exception {
	// Served over HTTP, the document base is the bare root URL with no file name.
	file ("index.txt", "HI0;2\n5;1;;home.html;Home\n5;2;;p.html;Page\n5;3;;n.html;Next\n");
	file ("index.html", applet (300, "icons", "up.png,down.png", "index", "index.txt", "link1", "r", "me", "p.html")
	      + applet (300, "icons", "up.png,down.png", "index", "index.txt", "link1", "r"));
	// Port 0 lets the system choose a free port.
	HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
	server.createContext ("/", exchange -> {
	    String name = exchange.getRequestURI ().getPath ().substring (1);
	    // The root request has an empty path after the leading slash, so it is answered with
	    // index.html.
	    byte[] body = Files.readAllBytes (path (name.isEmpty () ? "index.html" : name));
	    exchange.sendResponseHeaders (200, body.length);
	    exchange.getResponseBody ().write (body);
	    exchange.close ();
	});
	server.start ();
	try {
	    String root = "http://127.0.0.1:" + server.getAddress ().getPort () + "/";
	    List<Applet> applets = open (new URL (root));
	    Jump withMe = (Jump) applets.get (0);
	    awaitIndex (withMe);
	    // Told it is p.html, the r link resolves to n.html, the record after p.html, against the
	    // server root.
	    assertEquals (root + "n.html", link (withMe, 0).fullURL ().toString ());
	    assertEquals ("No 'me' given", field ((Jump) applets.get (1), "errMsg"));
	} finally {
	    // Runs in finally, so the port is released even when an assertion fails.
	    server.stop (0);
	}
    }
}
