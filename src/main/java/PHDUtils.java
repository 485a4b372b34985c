/*
 * Reads applet parameters and turns their text into integers, unescaped strings, colours and
 * fonts, and draws word-wrapped text. Colour parameters have their spaces removed by StripString
 * and then go to parseColour, which tries dotted decimal, then six hex digits, then the named
 * table. getFontParameter splits a font parameter with nextOption into options, each given to
 * ProcessOption. These three methods share static fields holding the font under construction and
 * the read position, and getFontParameter resets those fields before each parse.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.StringTokenizer;

public class PHDUtils
{
  private static String _Version="1.2.5";

  /**
   * Name lookup table for parseColour; names are matched after the input is lowercased, and both
   * gray and grey spellings map to the same colour.
   */
  private static final Object colours[][] = {
					       { "black",	  Color.black },
					       { "blue",	  Color.blue },
					       { "cyan",	  Color.cyan },
					       { "darkgray",	  Color.darkGray },
					       { "darkgrey",	  Color.darkGray },
					       { "gray",	  Color.gray },
					       { "grey",	  Color.gray },
					       { "green",	  Color.green },
					       { "lightgray",	  Color.lightGray },
					       { "lightgrey",	  Color.lightGray },
					       { "magenta",	  Color.magenta },
					       { "orange",	  Color.orange },
					       { "pink",	  Color.pink },
					       { "red",		  Color.red },
					       { "white",	  Color.white },
					       { "yellow",	  Color.yellow }
  };

  public PHDUtils()
  {
    super();
  }

  /**
   * Surrounding whitespace is trimmed before parsing, so " 42 " gives 42, while "4.2", "" or a
   * missing parameter give def.
   */
  public static int getIntParameter(Applet applet, String ParamName, int def)
  {
    String param=applet.getParameter(ParamName);
    if( param != null )
    {
      try
      {
        param=param.trim();
        return Integer.parseInt(param);
      }
      catch( NumberFormatException e )
      {
      }
    }
    return def;
  }

  public static String getCStringParameter(Applet applet, String ParamName, String defaultString)
  {
    String param=applet.getParameter(ParamName);

    if( param == null )
    {
      return defaultString;
    }
    else
    {
      return decodeCString(param);
    }
  }

  public static String Version()
  {
    return _Version;
  }

  /**
   * Character index where nextOption found the current option's first character, set on every
   * option start.
   */
  private static int optionStartPos;
  /**
   * Font under construction; getFontParameter seeds these from the default font and ProcessOption
   * overwrites them option by option.
   */
  private static String fontName;
  private static int fontSize=12;
  private static int fontStyle=Font.PLAIN;
  /**
   * Names from the applet's toolkit, refreshed on each getFontParameter call and compared
   * lowercased by ProcessOption.
   */
  private static String fontlist[];
  private static boolean fontNameSet;
  private static boolean fontSizeSet;

  /**
   * Expects a non-empty lowercased option; it is tried as a size, then as bold or italic, then as
   * a font name, in that order.
   */
  private static void ProcessOption(String option)
  {
    if( Character.isDigit(option.charAt(0)) )
    {
      // probably a font size
      if( option.endsWith("pt") )option=option.substring(0,option.length()-2);
      // Only the first numeric option sets the size, so in "12 14" the 14 falls through to the
      // name checks and matches nothing.
      if( !fontSizeSet )
      {
	try
	{
	  fontSize=Integer.parseInt(option);
	  fontSizeSet=true;
	  return;	// finished with option
	}
	catch( NumberFormatException e )
	{
        }
      }
    }

    // not font size, try attributes...
    if( option.equals("bold") )
    {
      // Styles are ORed onto the default font's style, so bold on an already italic default gives
      // bold italic.
      fontStyle |= Font.BOLD;
      return;
    }

    if( option.equals("italic") )
    {
      fontStyle |= Font.ITALIC;
      return;
    }

    if( fontNameSet )
    {
      return;	// only accept the first font name encountered
    }

    // The loop does not stop on a match, so if several toolkit names are equal ignoring case, the
    // last one in list order is kept.
    for( short i=0;i < fontlist.length;i++ )
    {
      if( option.equals(fontlist[i].toLowerCase()) )
      {
	fontName=fontlist[i];
	fontNameSet=true;
      }
    }
  }

  public static String decodeCString(String str)
  {
    int prevSlashPos=0;

    for(;;)
    {
      int slashPos=str.indexOf('\\',prevSlashPos);

      if( slashPos == -1 )
      {
        // no more backslashes
        return str;
      }

      int charsMore=str.length()-slashPos-1;	// length asks how many items are in the
						// string, not the position numbering
						// so subtract 1 to handle zero-based indexes

      if( charsMore == 0 )
      {
        // no character to process
        return str;
      }

      // The search resumes just past the slash, so a character produced by decoding, such as the
      // backslash from \\, is never read as the start of another escape.
      prevSlashPos=slashPos+1;

      String beforeSlash=str.substring(0,slashPos);
      char ch=str.charAt(slashPos+1);
      switch( ch )
      {
        case 'u':
        {
	  int hex1=-1;	// first non-slash character
	  int hex2=-1;	// second non-slash character
	  int hex3=-1;	// third non-slash character
	  int hex4=-1;	// fourth non-slash character
	  try
	  {
	    hex1=hexValue(str.charAt(slashPos+2));
	    hex2=hexValue(str.charAt(slashPos+3));
	    hex3=hexValue(str.charAt(slashPos+4));
	    hex4=hexValue(str.charAt(slashPos+5));
	  }
          catch( StringIndexOutOfBoundsException e )
          {
          }

	  if( hex1 == -1 )
	  {
	    // not hex - leave alone as a slash
	    prevSlashPos++;
	  }
	  else
	  {
	    if( hex2 == -1 )
	    {
	      // single hex character
	      ch=(char)hex1;
	      str=beforeSlash+ch+str.substring(slashPos+3);
	    }
	    else if( hex3 == -1 || hex4 == -1 )
	    {
	      // two hex characters
	      ch=(char)( (hex1<<4) + hex2 );
	      str=beforeSlash+ch+str.substring(slashPos+4);
	    }
	    else
	    {
	      // four hex characters
	      ch=(char)( (hex1<<12) + (hex2<<8) + (hex3<<4) + hex4 );
	      str=beforeSlash+ch+str.substring(slashPos+6);
	    }
	  }
	  break;
	}
        case 'n':
	  str=beforeSlash+'\n'+str.substring(slashPos+2);
	  break;
        case 'r':
	  str=beforeSlash+'\r'+str.substring(slashPos+2);
	  break;
        case 't':
	  str=beforeSlash+'\t'+str.substring(slashPos+2);
	  break;
        case '\\':
	  str=beforeSlash+str.substring(slashPos+1);
	  break;
	default:
	  // Digits are read as decimal, not octal: "\65" gives dig1=6 and dig2=5, so the character is
	  // 65, which is 'A'.
	  if( Character.isDigit(ch) )
	  {
	    // presuming a number - pull out one, two or three digits
	    int dig1=(int)ch-(int)'0';
	    int dig2=-1;	// number of nn
	    int dig3=-1;	// number of nnn
	    try
	    {
	      ch=str.charAt(slashPos+2);
	      if( Character.isDigit(ch) )dig2=(int)ch-(int)'0';
	      ch=str.charAt(slashPos+3);
	      if( Character.isDigit(ch) )dig3=(int)ch-(int)'0';
	    }
	    catch( StringIndexOutOfBoundsException e )
	    {
	    }

	    if( dig2 == -1 )
	    {
	      // single digit
	      ch=(char)dig1;
	      str=beforeSlash+ch+str.substring(slashPos+2);
	    }
	    else if( dig3 == -1 )
	    {
	      // two digits
	      ch=(char)(dig1*10+dig2);
	      str=beforeSlash+ch+str.substring(slashPos+3);
	    }
	    else
	    {
	      ch=(char)(dig1*100+dig2*10+dig3);
	      str=beforeSlash+ch+str.substring(slashPos+4);
	    }
	  }
          else
          {
            // continue from this point in string
            prevSlashPos=slashPos+1;
          }
	  break;
      }
    }
  }

  /**
   * Each character of Strip is removed in its own full pass over the text, so StripString("a b c",
   * " ") gives "abc"; a null argument returns From unchanged.
   */
  public static String StripString(String From,String Strip)
  {
    String To=From;

    if( From == null || Strip == null )
    {
      return To;
    }

    for( short StripAt=0;StripAt < Strip.length();StripAt++ )
    {
      char StripChar=Strip.charAt(StripAt);
      int StripFrom=0;
    
      From=To;
      To="";
    
      for(;;)
      {
        int StripPos=From.indexOf(StripChar,StripFrom);
    
        if( StripPos == -1 )
        {
	  // No further match remains, so the rest of the text after the last removed character is
	  // copied.
	  To += From.substring(StripFrom);
	  break;
        }
        else
        {
  	  To += From.substring(StripFrom,StripPos);
	  StripFrom=StripPos+1;
        }
      }
    }

    return To;
  }

  public static String getNoSpacesParameter(Applet applet, String ParamName)
  {
    String param=applet.getParameter(ParamName);

    if( param == null )
    {
      return null;
    }
    else
    {
      return StripString(param," ");
    }
  }

  /**
   * The US spelling bgcolor is checked first, and bgcolour is only read when bgcolor is absent.
   */
  public static Color getBgColour(Applet applet, Color defaultColour)
  {
    String att=getNoSpacesParameter(applet,"bgcolor");
    if( att == null )att=getNoSpacesParameter(applet,"bgcolour");
    return parseColour(att,defaultColour);
  }

  public static Color getFgColour(Applet applet, Color defaultColour)
  {
    String att=getNoSpacesParameter(applet,"fgcolor");
    if( att == null )att=getNoSpacesParameter(applet,"fgcolour");
    return parseColour(att,defaultColour);
  }

  /**
   * Read position of nextOption within the option string, kept between calls and reset when
   * starting is true.
   */
  private static int chPos;

  /**
   * A missing parameter returns defaultFont as given, even null. Otherwise the result starts from
   * the default's name, size and style, or from TimesRoman 12 plain when the default is null.
   */
  public static Font getFontParameter(Applet applet, String ParamName, Font defaultFont)
  {
    // reset
    fontNameSet=false;
    fontSizeSet=false;

    if( defaultFont == null )
    {
      fontName="TimesRoman";
      fontSize=12;
      fontStyle=Font.PLAIN;
    }
    else
    {
      fontName=defaultFont.getName();
      fontSize=defaultFont.getSize();
      fontStyle=defaultFont.getStyle();
    }

    String strFont=applet.getParameter(ParamName);
    if( strFont == null )return defaultFont;
    // Lowercasing lets "Bold" match the bold option and lets font names match the lowercased
    // toolkit names.
    strFont=strFont.toLowerCase();

    Toolkit ourToolkit=applet.getToolkit();
    fontlist=ourToolkit.getFontList();

    // skip to after font: if it is present
    if( strFont.startsWith("font:") )
    {
      strFont=strFont.substring(5);
    }

    boolean starting=true;

    String option=null;

    for(;;)
    {
      option=nextOption(strFont, starting);
      if( option==null )break;
      starting=false;
      ProcessOption(option);
    }

    return new Font(fontName,fontStyle,fontSize);
  }

  /**
   * Splits on spaces, tabs, CR and LF, with single quotes grouping words: "'times roman' bold
   * 14pt" yields "times roman", "bold" and "14pt", then null.
   */
  private static String nextOption(String param,boolean starting)
  {
    if( starting )
    {
      chPos=0;
    }
    String thisOption="";

    boolean started=false;
    boolean inquotes=false;

    while( chPos < param.length() )
    {
      char ch=param.charAt(chPos++);
      // replace any whitespace character with a space
      if( ch=='\t' || ch=='\r' || ch=='\n' )ch=' ';

      // option building in progress
      if( started )
      {
	if( ch != ' ' )
	{
	  if( !inquotes )
	  {
	    // not terminating
	    thisOption+=ch;
	  }
	  else
	  {
	    if( ch != '\'' )
	    {
	      // not terminating
	      thisOption+=ch;
	    }
	    else
	    {
	      // otherwise end of option is reached
	      return thisOption;
	    }
	  }
	}
	else
	{
	  if( inquotes )
	  {
	    // not terminating
	    thisOption+=ch;
	  }
	  else
	  {
	    // otherwise end of option is reached
	    return thisOption;
	  }
	}
      }
      else
      {
	// allowed to start a new option
	if( ch != ' ' )
	{
	  started=true;

	  // check for quotes
	  if( ch=='\'' )
	  {
	    inquotes=true;
	    thisOption="";
	    optionStartPos=chPos;
	  }
	  else
	  {
	    inquotes=false;
	    thisOption=""+ch;
	    optionStartPos=chPos-1;
	  }
	}
      }
    }

    if( thisOption.length() > 0 )
    {
      return thisOption;
    }
    else
    {
      return null;
    }
  }

  final static private String hexLetters="abcdef";

  private static int hexValue(char ch)
  {
    if( Character.isDigit(ch) )
    {
      return (int)ch-(int)'0';
    }
    else
    {
      int letterPos=hexLetters.indexOf(Character.toLowerCase(ch));

      if( letterPos == -1 )
      {
	return -1;
      }
      else
      {
	return letterPos+10;
      }
    }
  }

  /**
   * Tries "r.g.b" decimal first, then six hex digits, then a colour name; a leading '#' is dropped
   * first, so "#ff8000" and "255.128.0" both give 255, 128, 0.
   */
  public static Color parseColour(String strColour, Color defaultColour)
  {
    if( strColour == null )return defaultColour;

    int len=strColour.length();

    if( len > 0 && strColour.charAt(0)=='#' )
    {
      strColour=strColour.substring(1);
      len=len-1;
    }

    try
    {
      // see if we have a string with tokens
      StringTokenizer tokens=new StringTokenizer(strColour,".");
      // Input without dots is a single token, so parsing it or asking for a second token throws
      // and is caught, and the hex form is tried next.
      int red=Integer.parseInt(tokens.nextToken());
      int blue=Integer.parseInt(tokens.nextToken());
      int green=Integer.parseInt(tokens.nextToken());
      return new Color(red,blue,green);
    }
    catch( Exception e )
    {
    }

    if( len == 6 )
    {
      //rrggbb
      try
      {
	int red=Integer.parseInt(strColour.substring(0,2), 16);
	int blue=Integer.parseInt(strColour.substring(2,4), 16);
	int green=Integer.parseInt(strColour.substring(4), 16);
        return new Color(red,blue,green);
      }
      catch( NumberFormatException e )
      {
      }
    }

    // last try - look for one of the string options
    strColour=strColour.toLowerCase();

    for( int i=0;i < colours.length;i++ )
    {
      if( strColour.equals((String)colours[i][0]) )
      {
        return (Color)colours[i][1];
      }
    }

    // cannot identify so return the default
    return defaultColour;
  }

  /**
   * Draws into the component's bounds rectangle and discards the final baseline.
   */
  public static void ShowInfo(Component c, Graphics g, String lbl, Color BgColour, Color FgColour)
  {
    ShowInfo(c.bounds(), g, lbl, BgColour, FgColour);
  }

  /**
   * Returns the baseline of the last line drawn, or bounds.y with nothing painted when lbl is
   * null. The first baseline sits one font size below the top, and x is measured from bounds.x.
   */
  public static int ShowInfo(Rectangle bounds, Graphics g, String lbl, Color BgColour, Color FgColour)
  {
    Font font=g.getFont();
    int linesize=font.getSize();
    int y=bounds.y;

    if( lbl == null )return y;

    y+=linesize;

    FontMetrics fm=g.getFontMetrics();
    int x;
    int space=fm.stringWidth(" ");

    x=space;

    if( BgColour != null )
    {
      // clear the background
      g.setColor(BgColour);
      g.fillRect(bounds.x,bounds.y,bounds.width,bounds.height);
    }

    // now set the foreground colour
    g.setColor(FgColour);

    String Delimiters=" \t"+(char)10+(char)13;
    // Returning the delimiters as tokens lets each CR or LF start a new line; a CRLF pair
    // therefore advances two lines.
    StringTokenizer t=new StringTokenizer(lbl,Delimiters,true);

    while( t.hasMoreTokens() )
    {
      String word=t.nextToken();

      if( word.length() == 1 )
      {
        char ch=word.charAt(0);

	if( Delimiters.indexOf(ch) != -1 )
	{
	  // a delimiter: spaces and tabs are skipped,
	  // carriage returns and line feeds start a new line
	  if( ch == (char)13 || ch == (char)10 )
	  {
	    // this is a newline
	    x=space;
	    y+=linesize;
	  }
	  continue;
	}
      }

      // Each word reserves its width plus one space, so the gap between words comes from this step
      // rather than from the skipped space tokens.
      int w=fm.stringWidth(word)+space;

      // This check also runs at the start of a line, so a word wider than the area moves down one
      // line and is then drawn past the right edge.
      if( x+w > bounds.width )
      {
	// word-wrap
	x=space;
	y+=linesize;

      }
      g.drawString(word,x+bounds.x,y);
      x+=w;
    }

    return y;
  }
}
