import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Displays a bunch of icons which point to various HTML URLs.
 */
public final class Jump extends Applet implements Runnable {

    /** name of this product */
    static final String AppName = "Hi Jump";
    /** version number of this product */
    static final String Version = "1.0.1";
    static final String copyright = "Copyright "+'\u00a9'
		+" 1998 Acme Widgets Inc";
    /*
     * Name of the threads (used to allow multiple threads on one class)
     */
    /** used in run() */
    private static final String TipperThreadName = "Tipper";
    /** used in run() */
    private static final String GrayerThreadName = "Grayer";
    /** used in run() */
    private static final String ReaderThreadName = "Reader";
    /** used in run() */
    private static final String SlaveThreadName = "Slave";

    /*
     * parameters
     */
    /** IndexFile */
    String index;
    /** the url of this page */
    String me;
    /** the background colour of the tip */
    Color tipBgColour = new Color(239, 255, 255); // pale cyan
    /** applet height in pixels */
    int height;
    /** applet width in pixels */
    int width;

    /**
     * The icon strips in normal, grayed and pressed form, each split into one slice per link.
     */
    private Image proud, grayed, sunken;

    /** am I master (fetches ICONS=, etc.) */
    private boolean master = true;

    /** set when finished init()ing */
    private boolean initFinished;

    /** set if index file has been read */
    private boolean readFinished;

    /** if slave, the master applet */
    private Jump masterApplet;

    /** the slave thread, if slave */
    private Thread slaveThread;

    /**
     * Set when the matching strip has been split; gotAllImages needs all three and is read by
     * slaves.
     */
    private boolean gotProud, gotGrayed, gotSunken, gotAllImages;

    /** the JumpLinks */
    Vector JumpLinks = new Vector(6);

    /** number of JumpLinks */
    int numJumpLinks;

    private Cursor currentCursor, ptrCursor, handCursor;

    /** thread for tip thread */
    private Thread tipThread;

    /**
     * Index of the link whose tip is showing, or -1 when none is.
     */
    private int tipNo = -1;

    private JumpLink tipJumpLink;

    /** the location of the last displayed tippoint */
    Point tipRectLT = new Point(0, 0);
    Point tipRectBR = new Point(0, 0);

    /** milliseconds between polls of the master by a slave */
    private static final int DELAY = 500;

    /**
     * The link pressed in mouseDown, null between presses.
     */
    private JumpLink lastPressed;

    /**
     * Whether the pointer is still over the pressed link.
     */
    private boolean lastPressedDown;
    
    /** thread to read index file from server */
    private Thread readerThread;

    /**
     * When set, paint shows only this message.
     */
    private String errMsg;    // non-null if error

    private static final String AppletInfo = AppName+" and its companion classes:\n"+
	copyright+"\nVersion "+Version+"\nAlex Sample, alex.sample@mail.example";

    /**
     * Java calls this method before discarding this applet
     */
    public void stop () {
	// Each thread clears its own field under this lock when done, so a null field means there is
	// nothing to stop.
	synchronized (this) {
	    if (tipThread != null) {
		tipThread.stop ();
		tipThread = null;
	    }
	}
	synchronized (this) {
	    if (readerThread != null) {
		readerThread.stop ();
		readerThread = null;
	    }
	}
    }

    /**
     * readFinished is set only after a complete read; if the read fails, slaves never copy the
     * master's links.
     */
    void runReader () {
	try {
	    URL url = new URL (getCodeBase (), index);

	    InputStream inStream = url.openStream ();
	    new JumpIndexFile (this, me).ReadIndex (url, inStream);
	    inStream.close ();
	
	    readFinished = true;
	} catch (Exception e) {
	    ReportError ("Could not read index file: " +index);
	}

	// Cleared under the lock so stop() does not stop a thread that has already finished.
	synchronized (this) {
	    readerThread = null;
	}
    }


    /**
     * java calls us when cursor leaves us
     */
    public boolean mouseExit (Event e, int x, int y) {
	showStatus ("");
	undrawtip ();
	return true;
    }

    /**
     * display the page described by the given jumplink
     */
    private void JumpTo (JumpLink jl) {
	URL url = jl.fullURL ();
	if (url == null) return;

	String where = jl.target;
	// A link with no target opens in the current frame.
	if (where == null) where = "_self";

	try {
	    String s = url.toString ();

	    // rewrite a file:/\ URL into file:// form
	    if (s.toLowerCase ().startsWith ("file:/\\")) {
		s = "file://"+s.substring (8);
		url = new URL (s);
	    }

	    getAppletContext ().showDocument (url, where);
	} catch (Exception e) {
	    showStatus ("Sorry, could not show page "+url);
	}
    }

    /**
     * draws the icons and the tooltip
     */
    public void paint (Graphics g) {
	if (errMsg != null) {
	    g.drawString (errMsg, 0, 20);
	    return;
	}

	g.setColor (Color.gray);

	// draw all the images
	for (short i = 0; i < numJumpLinks; i++) {
	    JumpLink jl = (JumpLink) JumpLinks.elementAt (i);
	    Image img = jl.inDownState ? jl.downImage : jl.upImage;
	    boolean gray = false;
	    // An icon whose URL is unavailable uses its grayed slice; without one, it gets gray lines
	    // on every other row.
	    if (! jl.isURLAvailable ()) {
		gray = true;
		if (jl.grayImage != null) {
		    img = jl.grayImage;
		    gray = false;  // not need to do it our selves!
		}
	    }
	    if (img != null) {
		g.drawImage (img, jl.xStart, 0, this);
		// draw grayed out image
		if (gray) {
		    int imgHeight = img.getHeight (this);
		    // A 20-pixel-tall icon gets 10 lines, on rows 0, 2 and so on up to 18.
		    for (int y = 0; y < imgHeight; y += 2) {
			g.drawLine (jl.xStart, y, jl.xEnd, y);
		    }
		}
	    }
	}

	// draw tip if necessary
	if (tipNo != -1) {
	    drawTip (g);
	}
    }

    /**
     * applies a link read from the index file to the JumpLinks of the given type
     */
    void gotJumpLink (final short Type, String URL, String title, String target) {
	// Every link of the matching type is updated, so several icons may share one index entry.
	for (short i = 0; i < numJumpLinks; i++) {
	    JumpLink jl = (JumpLink) JumpLinks.elementAt (i);
	    if (jl.URLtype != Type) continue;

	    // A link that already has a URL gets it resolved relative to the index entry's URL. If
	    // that fails, the link keeps its old URL and urlset is left as it was.
	    if (jl.url == null) {
		jl.url = URL;
		jl.urlset = true;
	    } else {
		try {
		    URL url = new URL (URL);
		    jl.url = new URL (url, jl.url).toString ();
		    jl.urlset = true;
		} catch (Exception e) {
		    // bad URL
		}
	    }
	    // A title from the index replaces the link's own; a target from the index only fills in a
	    // missing one.
	    if (title != null) jl.title = title; // use index value

	    if (jl.target == null) jl.target = target;
	    // may need to repaint the image
	    repaint (jl.xStart, 0, jl.xEnd-jl.xStart+1, height);
	}
    }

    /**
     * Returns true only when the parameter is absent, which ends the scan in init. A value that
     * fails to parse is skipped without ending the scan.
     */
    boolean getJumpLinkParam (String type) {
	String icon = PHDUtils.getCStringParameter (this, type, null);
	if (icon == null) return true; // stop looking
	JumpLink jl = new JumpLink (this);
	if (jl.ParseFromString (this, icon, type)) {
	    JumpLinks.addElement (jl);
	}
	return false;
    }

    /**
     * jumps to the pressed link if released over it, and pops the icon back up
     */
    public boolean mouseUp (Event e, int x, int y) {
	if (lastPressed == null) return true;

	// The jump happens only if the button is released inside the pressed icon's columns and within
	// the applet height.
	if (x >= lastPressed.xStart && x <= lastPressed.xEnd
						&& y >= 0 && y < height)
	{
	    JumpTo (lastPressed);
	}
	if (lastPressedDown) {
	    lastPressed.inDownState = false;
	    repaint (lastPressed.xStart, 0, lastPressed.xEnd-lastPressed.xStart+1, height);
	}
	lastPressed = null;
	return true;
    }

    /**
     * If the grayed image is not ready at once, imageUpdate splits it later.
     */
    private void runGrayer () {
	if (MakeGray (proud)) {
	    gotGrayed = true;
	    SplitImages (grayed, 2);
	    synchronized (this) {
		gotAllImages = gotProud && gotGrayed && gotSunken;
	    }
	}
    }

    /**
     * sends the JumpLink(tipNo) to the tool tip display method
     */
    private void runTipper () {
	// The tip appears only after a third of a second; if the pointer has left by then, tipNo is -1
	// and nothing is drawn.
	try {
	    Thread.currentThread ().sleep (333);
	} catch (InterruptedException e) {
	}

	if (tipNo == -1) return;
	drawTip (null);

	// An interrupt, sent when the pointer moves to another icon, restarts the full three seconds
	// so the new tip gets its own display time.
	boolean again = true;
	while (again) {
	    again = false;
	    try {
		Thread.currentThread ().sleep (3000); // leave on screen for a few seconds
	    } catch (InterruptedException e) {
		again = true;
	    }
	}
	undrawtip ();
	synchronized (this) {
	    tipThread = null;
	}
    }

    private void undrawtip () {
	if (tipNo == -1) return;
	tipNo = -1;    
	repaint (tipRectLT.x, tipRectLT.y,
		 tipRectBR.x-tipRectLT.x, tipRectBR.y-tipRectLT.y);
    }

    /**
     * paints without clearing the background first
     */
    public synchronized void update (Graphics g) {
	paint (g);
    }

    public boolean imageUpdate (Image img, int flags, 
		      int x0, int y0, int w0, int h0)
    {
	// A strip is split only once it is fully loaded, and returning false stops further updates for
	// it. A finished proud starts the grayer, since grayed is built from proud.
	if ((flags & ALLBITS) != 0) {
	    if (img == proud) {
		SplitImages (proud, 1);
		gotProud = true;
		new Thread (this, GrayerThreadName).start ();
	    } else if (img == grayed) {
		SplitImages (grayed, 2);
		gotGrayed = true;
	    } else if (img == sunken) {
		SplitImages (sunken, 3);
		gotSunken = true;
	    }
	    synchronized (this) {
		gotAllImages = gotProud && gotGrayed && gotSunken;
	    }
	    repaint ();
	    return false;
	}
	return true;
    }

    /**
     * g can be null, if so creates a graphics
     */
    private void drawTip (Graphics g) {
	boolean disposeIt = false;
	// The tipper thread passes null because it draws outside paint, so the graphics created here
	// must be disposed.
	if (g == null) {
	    g = getGraphics ();
	    if (g == null) return;
	    disposeIt = true;
	}
	tipJumpLink.drawTip (g);
	if (disposeIt) g.dispose ();
    }

    public void start () {
    }

    public String getAppletInfo () {
	return AppletInfo;
    }

    private void SplitImages (Image image, int Type) {
	// Each strip is cut into numJumpLinks equal slices from left to right. A 300-pixel strip with
	// 6 links gives 50-pixel slices, and the third covers x 100 to 149. Any remainder from the
	// division is never shown.
	int imageWidth = image.getWidth (null)/numJumpLinks;
	int x = 0;
	for (short i = 0; i < numJumpLinks; i++) {
	    JumpLink jl = (JumpLink) JumpLinks.elementAt (i);
	    Image img2 = createImage (imageWidth, height);
	    if (img2 == null) {
		ReportError ("Could not create image");
		continue;
	    }
	    Graphics g = img2.getGraphics ();
	    g.drawImage (image, -x, 0, null);
	    g.dispose ();

	    switch (Type) {
	    case 1: jl.upImage = img2; break ;
	    case 2: jl.grayImage = img2; break ;
	    case 3: jl.downImage = img2; break ;
	    }
	    jl.xStart = x;
	    jl.xEnd = x+imageWidth-1;
	    x += imageWidth;
	}
    }

    public boolean mouseDown (Event e, int x, int y) {
	// A new press is ignored while another is still in progress.
	if (lastPressed != null) {
	    return true;
	}
	for (short i = 0; i < numJumpLinks; i++) {
	    JumpLink jl = (JumpLink) JumpLinks.elementAt (i);
	    // Hits are tested by column only, since every slice spans the full height.
	    if (x < jl.xStart || x > jl.xEnd) continue;
	    jl.inDownState = true;
	    undrawtip ();
	    repaint (jl.xStart, 0, jl.xEnd-jl.xStart+1, height);
	    lastPressed = jl;
	    lastPressedDown= true;
	    break;
	}
	return true;
    }

    /**
     * a little bit of a hack, as we run lots of different threads but use the same class..
     */
    public void run () {

	// Dispatches on the thread name; any name not listed runs the tipper.
	Thread thread = Thread.currentThread ();
	String threadName = thread.getName ();

	if (threadName.equals (ReaderThreadName)) {
	    runReader ();
	    return;
	}

	if (threadName.equals (GrayerThreadName)) { // is a one off
	    runGrayer ();
	    return;
	}

	if (threadName.equals (SlaveThreadName)) { // is a one off
	    runSlave ();
	    return;
	}

	runTipper ();
    }

    public void init () {
	// applet wide variables
	height = size ().height;
	width = size ().width;
	me = getDocumentBase ().toString ();

	// document base is a directory: append the page name given as 'me'
	if (me.endsWith ("/")) {
	    String me2 = getParameter ("me");
	    if (me2 == null) {
		ReportError ("No 'me' given");
		return;
	    }
	    me += me2;
	}

	// hack to remove reference to self
	int i = me.lastIndexOf ('#');
	// Dropping the fragment lets a master and its slaves compare equal page URLs.
	if (i != -1) me = me.substring (0, i);

	// getting the cursors may throw on some VMs
	try {
	    ptrCursor = Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR);
	    handCursor = Cursor.getPredefinedCursor (Cursor.HAND_CURSOR);
	} catch (Throwable e) {
	    // ptrCursor and handCursor will remain null
	}

	// Any value of slave makes this applet a slave.
	master = getParameter ("slave") == null;

	// if slave then wait until the master gets to the readFinished point
	if (! master) {
	    slaveThread = new Thread (this, SlaveThreadName);
	    slaveThread.start ();
	    return;
	}

	index = getParameter ("index");

	// Reads link1, link2 and so on up to the first missing number, so a gap hides all later links.
	for (short n = 1; true; n++) {
	    String param = "link"+n;
	    if (getJumpLinkParam (param)) break;
	}

	numJumpLinks = JumpLinks.size ();
	if (numJumpLinks == 0) {
	    ReportError ("No 'link1' parameter, etc.");
	    return;
	}

	setBackground (PHDUtils.getBgColour (this, Color.white));
	setForeground (PHDUtils.getFgColour (this, Color.black));

	tipBgColour = PHDUtils.parseColour (PHDUtils.getNoSpacesParameter (this, "tipbgcolor"), tipBgColour);

	setFont (PHDUtils.getFontParameter (this, "font", new Font ("Dialog", Font.PLAIN, 10)));

	String iconstr = getParameter ("icons");
	{
	    PHDStringTokenizer t = new PHDStringTokenizer (iconstr, ",");

	    if (t.hasMoreTokens ()) {
		proud = getImage (getCodeBase (), t.nextToken ());
		// If the image is not yet loaded, imageUpdate does the split when loading completes.
		if (proud != null && prepareImage (proud, this)) {
		    gotProud = true;
		    SplitImages (proud, 1);
		    new Thread (this, GrayerThreadName).start ();
		}
		if (t.hasMoreTokens ()) {
		    sunken = getImage (getCodeBase (), t.nextToken ());
		    if (sunken != null && prepareImage (sunken, this)) {
			gotSunken = true;
			SplitImages (sunken, 3);
		    }
		}
	    }
	    synchronized (this) {
		gotAllImages = gotProud && gotGrayed && gotSunken;
	    }
	}

	// Both proud and sunken are required; otherwise initFinished stays false and no slave will
	// attach to this master.
	if (proud != null && sunken != null) {
	    // grayed will be created from proud

	    // read index file into java via thread
	    if (index != null) {
		synchronized (this) {
		    readerThread = new Thread (this, ReaderThreadName);
		    readerThread.start ();
		}
	    }
	    initFinished = true;
	} else {
	    ReportError ("Bad 'icons' parameter");
	}
    }

    /**
     * makes the given image gray
     * returns false if an error occured
     */
    private boolean MakeGray (Image image) {
	int w = image.getWidth (null);
	int h = image.getHeight (null);
	int pixels[] = new int[w*h];
	PixelGrabber pg = new PixelGrabber (image, 0, 0, w, h, pixels, 0, w);
	try {
	    pg.grabPixels ();
	} catch (InterruptedException e) {
	    return false;
	}

	if ((pg.status () & ABORT) != 0) {
	    return false;
	}

	for (int y = 0; y < h; y++) {
	    for (int x = 0; x < w; x++) {
		int idx = y*w+x;
		// Keep alpha.
		int pixel = pixels[idx];
		int a = (pixel >> 24) & 255;
		int r = (pixel >> 16) & 255;
		int g = (pixel >>  8) & 255;
		int b = (pixel >>  0) & 255;
		// Gray is the channel average moved halfway toward white, so black becomes 128 and white
		// stays 255. The colour (30, 60, 90) averages 60 and becomes 158.
		int gr = (r+g+b)/3;		// from 0 to 255
		gr = 255-(255-gr)/2;		// halve (lighten) it
		
		// Alpha goes back unchanged in the top byte; the fields never overlap, so adding them
		// equals or-ing them.
		pixels[idx] = (a << 24) + (gr << 16) + (gr << 8) + gr;
	    }
	}

	grayed = this.createImage (new MemoryImageSource (w, h, pixels,
		0, w));
	return prepareImage (grayed, this);
    }

    public boolean mouseDrag (Event e, int x, int y) {
	if (lastPressed != null) {
	    // Dragging off the pressed icon pops it up, and dragging back pushes it down; only a
	    // change causes a repaint.
	    boolean isdown = x >= lastPressed.xStart && x <= lastPressed.xEnd;
	    if (isdown != lastPressedDown) {
		lastPressedDown = isdown;
		lastPressed.inDownState = lastPressedDown;
		repaint (lastPressed.xStart, 0, lastPressed.xEnd-lastPressed.xStart+1, height);
	    }
	    return true;
	}

	return super.mouseDrag (e, x, y);
    }

    /**
     * sets the cursor, ignoring any error from VMs without cursor support
     */
    public void setCursor (Cursor cursor) {
	try {
	    super.setCursor (cursor);
	} catch (Throwable e) {
	}
    }

    /**
     * shows the error message in place of the icons
     */
    void ReportError (String Text) {
	errMsg = Text;
	System.err.println (Text);
	repaint ();
    }

    /**
     * Polls every DELAY ms for an initialised master on the same page and takes its colours and
     * font. It copies the master's links once the master has every strip and has read the index;
     * until then it keeps polling.
     */
    private void runSlave () {
	boolean gotAllImages2 = false;
	while (true) {
	    // if null, see if there is a master applet
	    if (masterApplet == null) {
		Enumeration elements = getAppletContext ().getApplets ();
		while (elements.hasMoreElements ()) {
		    Applet app = (Applet) elements.nextElement ();
		    if (! (app instanceof Jump)) continue;
		    Jump JH = (Jump) app;
		    if (JH.initFinished && JH.master && JH.me.equals (me)) {
			masterApplet = JH;
			setBackground (masterApplet.getBackground ());
			setForeground (masterApplet.getForeground ());
			setFont (masterApplet.getFont ());
			tipBgColour = masterApplet.tipBgColour;
			repaint ();
			break;
		    }
		}
	    }
	    
	    if (masterApplet != null) {
		// Latched, so the master's images need to be seen complete only once.
		if (! gotAllImages2 && masterApplet.gotAllImages) {
		    gotAllImages2 = true;
		}

		// once the master has its images and index, copy its links
		if (gotAllImages2 && masterApplet.readFinished) {
		    // clone the JumpLinks
		    Vector JumpLinks2 = masterApplet.JumpLinks;
		    numJumpLinks = masterApplet.numJumpLinks;
		    for (short i = 0; i < numJumpLinks; i++) {
			JumpLink jl = (JumpLink) JumpLinks2.elementAt (i);
			JumpLinks.addElement (new JumpLink (this, jl));
		    }
		    repaint ();
		    return;
		}
	    }

	    try {
		Thread.currentThread ().sleep (DELAY);
	    } catch (InterruptedException e) {
		ReportError ("Slave interrupted");
		return;
	    }
	}
    }

    public boolean mouseMove (Event evt, int x, int y) {
	// only one item should display a tip
	for (short i = 0; i < numJumpLinks; i++) {
	    JumpLink jl = (JumpLink) JumpLinks.elementAt (i);
	    if (x < jl.xStart || x > jl.xEnd) continue;

	    if (jl.title != null && jl.isURLAvailable ()) {
		showStatus (jl.url);
		if (currentCursor != handCursor) {
		    setCursor (handCursor);
		    currentCursor = handCursor;
		}

		// The first tip starts the tipper thread. Moving to another icon interrupts that thread
		// instead, to restart its timer, and repaints with the new tip.
		if (tipNo == -1) {
		    tipNo = i;
		    tipJumpLink = jl;

		    synchronized (this) {
			tipThread = new Thread (this, TipperThreadName);
			tipThread.start ();
		    }
		} else if (tipNo != i) {
		    // one tip at a time
		    synchronized (this) {
			if (tipThread != null) tipThread.interrupt ();
		    }
		    tipNo = i;
		    tipJumpLink = jl;
		    repaint ();
		}
		return true;
	    }
	    // The first icon under the pointer ends the search even if it has no title or available
	    // URL; the pointer then gets the plain cursor and no tip.
	    break;
	}
	if (currentCursor != ptrCursor) {
	    setCursor (ptrCursor);
	    currentCursor = ptrCursor;
	}

	showStatus ("");
	undrawtip ();
	return super.mouseMove (evt, x, y);
    }

}
