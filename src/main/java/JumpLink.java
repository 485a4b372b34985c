import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Object to hold link info.
 */

final class JumpLink {

  private static final short SHADOW_SIZE = 5;

  /**
   * Link types. fullURL resolves DOCBASE and CODEBASE against the applet's bases and treats every
   * other type as an absolute URL.
   */
  final static short DOCBASE = 1;
  final static short CODEBASE = 2;
  final static short BASEURL = 3;
  final static short HOME = 4;
  final static short PARENT = 5;
  final static short PREV = 6;
  final static short NEXT = 7;

  Jump jump;

  Image upImage;
  Image downImage;
  Image grayImage;

  boolean inDownState;

  short URLtype = DOCBASE;

  String url;
  String title;
  String target;
  boolean urlset;

  int xStart;
  int xEnd;

/** Mouse-over tip text lines, set up by call to setTipPos() */
  boolean setTipPos;
  Vector tipLines = new Vector();
/** x-coord of text wrapping box */
  int tipStartX;
/** y-coord of text wrapping box */
  int tipStartY;
  int tipWidth;
  int tipLineCount;
/** Height (pixels) of mouse-over text box */
  int tipLinesHeight;
/** Height (pixels) of even-spaced lines in mouse-over text, as set by setTipPos() */
  int fontHeight;
/** Ascent (pixels) of lines in mouse-over text, as set by setTipPos() */
  int fontAscent;

  /**
   * Gives null until a URL is set, or when the URL is malformed.
   */
  URL fullURL() {
    if (!urlset || url == null) {
      return null;
    }
    try {
      switch (URLtype) {
        case DOCBASE:
          return new URL(jump.getDocumentBase(), url);
        case CODEBASE:
          return new URL(jump.getCodeBase(), url);
      }
      return new URL(url);
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  JumpLink(Jump jump) {
    this.jump = jump;
  }
  /**
   * Constructor: create a new JumpLink object as a copy of another one.
   */
  JumpLink(Jump jump, JumpLink p) {
    // Tip layout is not copied. The copy starts with an empty tipLines and lays out its own tip
    // when first drawn.
    this.jump = jump;
    upImage = p.upImage;
    grayImage = p.grayImage;
    downImage = p.downImage;
    URLtype = p.URLtype;
    url = p.url;
    title = p.title;
    target = p.target;
    urlset = p.urlset;
    xStart = p.xStart;
    xEnd = p.xEnd;
  }

  /**
  * Parse a comma-separated parameter value.
  * @param jump The Jump applet that creates the link.
  * @param data The parameter value to be parsed.
  * @param name Name of the parameter.
  */
  boolean ParseFromString(Jump jump, String data, String name) {
    // The format is type,url,title,target, e.g. c,help.html,Help,_top. Only the first character of
    // type counts, and an empty type means DOCBASE. Fields are not trimmed, empty ones become null
    // and extra ones are ignored.
    String component;
    PHDStringTokenizer st;
    st = new PHDStringTokenizer(data, ",");
    if (st.hasMoreTokens()) {
      component = st.nextToken();
      if (component.length() == 0) {
        URLtype = DOCBASE;
        urlset = true;
      }
      else {
        switch (component.charAt(0)) {
          case 'd':
            URLtype = DOCBASE;
            urlset = true;
            break;
          case 'c':
            URLtype = CODEBASE;
            urlset = true;
            break;
          // This and the remaining types leave urlset as it was.
          case 'b':
            URLtype = BASEURL;
            break;
          case 'h':
            URLtype = HOME;
            break;
          case 'p':
            URLtype = PARENT;
            break;
          case 'l':
            URLtype = PREV;
            break;
          case 'r':
            URLtype = NEXT;
            break;
          default:
            jump.ReportError("Unrecognised URL type character '" +
                             component + "' in parameter " + name);
            return false;
        }
      }
      if (st.hasMoreTokens()) {
        url = st.nextToken();
        if (url.length() == 0) {
          url = null;
        }
        if (st.hasMoreTokens()) {
          title = st.nextToken();
          if (title.length() == 0) {
            title = null;
          }
          if (st.hasMoreTokens()) {
            target = st.nextToken();
            if (target.length() == 0) {
              target = null;
            }
          }
        }
      }
    }
    return true;
  } // ParseFromString() JumpLink method

/**
 * Lays out the tip on first use, then draws border, background, text and a hatched shadow below
 * and to the right.
 */
void drawTip(Graphics g) {
    setTipPos(g);
    g.setColor(Color.gray);
    g.drawRect(tipStartX - 4, tipStartY - 1, tipWidth + 6, tipLinesHeight + 3);
    g.setColor(jump.tipBgColour);
    g.fillRect(tipStartX - 3, tipStartY, tipWidth + 5, tipLinesHeight + 2);
    g.setColor(jump.getForeground());
    int ky = tipStartY;
    for (Enumeration e = tipLines.elements(); e.hasMoreElements(); ) {
      g.drawString( (String) e.nextElement(), tipStartX, ky + fontAscent);
      ky += fontHeight;
    }
    g.setColor(Color.gray);
    int y = tipStartY + 2 + tipLinesHeight;
    int dashSideX = SHADOW_SIZE;
    int kx = tipWidth + 6;
    int kinc = 2;
    int x = tipStartX - 3;
    // Diagonal strokes every 2 pixels, each SHADOW_SIZE long, starting on the bottom border line.
    for (int k = 0; k < kx; k += kinc) {
      g.drawLine(x + k, y, x + k + dashSideX - 1, y + dashSideX - 1);
    }
    // Can't "#define dashSideY dashSideX", of course...
    int ly = tipLinesHeight + 4;
    int linc = 2;
    x = tipStartX + tipWidth + 2;
    int sideY = tipStartY - 1;
    // Starts at 0 or 1 from the parity of kx + ly, so the right-side strokes fall on the same
    // every-other diagonal as the bottom ones and meet at the corner.
    for (int k = (kx % 2 + ly % 2) % 2; k < ly; k += linc) {
      g.drawLine(x, sideY + k, x + dashSideX - 1, sideY + k + dashSideX - 1);
    }
    // Drawn again because the shadow strokes start on the border.
    g.setColor(Color.gray);
    g.drawRect(tipStartX - 4, tipStartY - 1, tipWidth + 6, tipLinesHeight + 3);

    // Records the painted area, shadow included.
    jump.tipRectLT.x = tipStartX - 4;
    jump.tipRectLT.y = tipStartY - 1;
    jump.tipRectBR.x = (tipStartX + tipWidth + 2) + dashSideX;
    jump.tipRectBR.y = y + dashSideX;
}

  /**
  * Split the title into mouse-over tip lines and work out the
  * position and size of the tip box.
  */
  synchronized void setTipPos(Graphics g) {
    String seps = " \t\n\r";
    FontMetrics fm;
    int len;
    String spc;
    String wd;
    String st;

    // Computed once, so later changes to the title or applet size don't lay this tip out again.
    if (setTipPos) {
      return;
    }

    int ss, lt, tok, j;

    fm = g.getFontMetrics();
    if (tipLines == null) {
      return; // Shouldn't ever
    }
    st = "";
    lt = 0;
    spc = " ";
    len = fm.stringWidth(spc);

    // Needs a non-null title. Delimiters come back as tokens: spaces and tabs are dropped, and
    // each \n or \r ends a line, so \r\n gives an extra empty line.
    StringTokenizer t = new StringTokenizer(title, seps, true);
    while (t != null && t.hasMoreTokens()) {
      wd = t.nextToken();
      if (wd.length() == 1) {
        j = wd.charAt(0);
        if (seps.indexOf(j) != -1) {
          if (j != '\n' && j != '\r') {
            continue;
          }
          if (lt > tipWidth) {
            tipWidth = lt;
          }
          tipLines.addElement(st);
          st = "";
          lt = 0;
          continue;
        }
      }
      // Each word is costed with one space width. A word that overflows starts a new line; a first
      // word wider than the applet first adds an empty line.
      tok = fm.stringWidth(wd);
      ss = len + tok;
      if (lt + ss > jump.width) {
        if (lt > tipWidth) {
          tipWidth = lt;
        }
        tipLines.addElement(st);
        st = "";
        lt = 0;
      }
      st += wd + " ";
      lt += ss;
    }
    if (st.length() > 0) {
      if (lt > tipWidth) {
        tipWidth = lt;
      }
      tipLines.addElement(st);
    }
    tipLineCount = tipLines.size();
    tipStartX = xEnd;
    // Example: width 300, tipWidth 120 and xEnd 250 give 300 - 120 - 5 - 4 = 171, leaving room for
    // border and shadow.
    if (tipStartX + tipWidth > jump.width) {
      // No more margin: move left.
      tipStartX = jump.width - tipWidth - SHADOW_SIZE - 4;
    }
    fontHeight = fm.getHeight();
    fontAscent = fm.getAscent();
    // Example: 3 lines at fontHeight 15 give 44.
    tipLinesHeight = fontHeight * tipLineCount - 1;
    int tipHeight = tipLinesHeight + SHADOW_SIZE + 1;
    // Bottom-aligned with the applet, less the shadow. Clamped at 2 so the border at tipStartY - 1
    // stays visible.
    tipStartY = jump.height - tipHeight;
    if (tipStartY < 2) {
      tipStartY = 2;
    }
    setTipPos = true;
  } // setTipPos JumpLink method

  boolean isURLAvailable() {
    if (urlset && url != null) {
      return true;
    }
    return false;
  }

} // JumpLink class
