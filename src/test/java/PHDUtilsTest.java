/*
 * Checks PHDUtils' colour, escape, strip and text layout helpers and PHDStringTokenizer on fixed
 * inputs, with no applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class PHDUtilsTest {

    @Test
    public void parseColour () {
	// Hex with #, dotted decimal and colour names in any case are accepted. Unknown text and null
	// both return the given fallback.
	assertEquals (new Color (255, 128, 0), PHDUtils.parseColour ("#ff8000", Color.black));
	assertEquals (new Color (10, 20, 30), PHDUtils.parseColour ("10.20.30", Color.black));
	assertEquals (Color.red, PHDUtils.parseColour ("Red", Color.black));
	assertEquals (Color.black, PHDUtils.parseColour ("nonsense", Color.black));
	assertEquals (Color.black, PHDUtils.parseColour (null, Color.black));
    }

    @Test
    public void decodeCString () {
	assertEquals ("a\nb\tc\\d", PHDUtils.decodeCString ("a\\nb\\tc\\\\d"));
	assertEquals ("AB", PHDUtils.decodeCString ("\\u41\\u0042"));
	// Digits after a backslash are read as decimal: 65 gives A and 101 gives e.
	assertEquals ("A-e", PHDUtils.decodeCString ("\\65-\\101"));
    }

    @Test
    public void stripString () {
	// Removes every character listed in the second string.
	assertEquals ("ff8000", PHDUtils.StripString ("# ff 80-00", "# -"));
    }

    @Test
    public void showInfoWrapsWithinItsRectangle () {
	Graphics g = new BufferedImage (100, 100, BufferedImage.TYPE_INT_RGB).getGraphics ();
	g.setFont (new Font ("Dialog", Font.PLAIN, 10));
	int space = g.getFontMetrics ().stringWidth (" ");
	int width = g.getFontMetrics ().stringWidth ("www") + 2 * space;
	assertEquals (35, PHDUtils.ShowInfo (new Rectangle (0, 5, width, 90), g, "www ii\nw", null, Color.black));
    }

    @Test
    public void tokenizerFields () {
	// Empty fields between delimiters are returned, but a trailing delimiter yields no final
	// token.
	PHDStringTokenizer t = new PHDStringTokenizer ("a,,b,", ",");
	assertEquals ("a", t.nextToken ());
	assertEquals ("", t.nextToken ());
	assertEquals ("b", t.nextToken ());
	assertFalse (t.hasMoreTokens ());
	// With true, spaces around each token are trimmed.
	t = new PHDStringTokenizer (" a ; b ", ";", true);
	assertEquals ("a", t.nextToken ());
	assertEquals ("b", t.nextToken ());
    }
}
