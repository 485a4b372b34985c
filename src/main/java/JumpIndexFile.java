import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Class to hold index file & resulting info: Number, Link, BaseURLs, etc.
 */

class JumpIndexFile {

/** Symbol used to separate fields in index file in Version 2 format. */
  public static final String INDEX_DELIMITER = ";";

/** Header info record code: HI0;2 */
  static final int HI_HEADER = 0;
/** Base URL record code. */
  private static final int HI_BASEURL = 3;
/** Format 2 description record code. */
  static final int HI_FORMAT2_DESCR = 1;
/** URL entry record code. */
  private static final int HI_FORMAT2_URL = 5;

  private Jump jump;
  private String lookfor;
  private boolean firstURL = true;
  private boolean firstBaseURL = true;
  private boolean foundme;
  private boolean done;
  /**
   * home is the first entry with a link, unless that entry is the page looked for. last is the
   * latest entry with a link.
   */
  private JumpUrlInfo home, iam, last;
  private URL IndexURL;

/** Vector of base URL records. Will normally only hold one record. */
  private Vector BaseURLs = new Vector(2);

/** Vector of index entry's */
  public Vector Urls = new Vector();

  /**
   * Highest entry number added so far, starting at 0. LookupUrlInfo answers null above it without
   * searching.
   */
  private int maxUrlNo;
  private int LastLookupNo;
  private JumpUrlInfo LastLookupRv;
  /**
   * Distinct target names. An entry's TargetNo is its position here.
   */
  private Vector Targets = new Vector();

  /**
   * Parse a line of an index file.
   * Each line is either a description of an index or base URL field
   * or some other special field in format 2 mode.
   *
   * @param line The record to be parsed.
   * @param first true for the first record of the file
   *
   * @return true if this is a normal field, false if record is
   * not valid for any reason (the calling function decides how
   * serious a failure this is)
   */
  private boolean parseIndexLine(String line, boolean first) {
    int Number;
    String c;
    PHDStringTokenizer st;
    JumpUrlInfo NewUrlInfo;

    try {
      // Fields are trimmed. One ';' separates fields, so ';;' gives an empty field, but a trailing
      // ';' yields no final empty field.
      st = new PHDStringTokenizer(line, INDEX_DELIMITER, true);
      c = st.nextToken();
      // Only the first line may carry the HI prefix, as in HI0;2. Elsewhere the prefix fails
      // parseInt and the line is reported.
      if (first && c.startsWith("HI")) {
        c = c.substring(2);
      }
      Number = Integer.parseInt(c);
      if (!first && Number == HI_HEADER) {
        return false;
      }

      switch (Number) {
      case HI_FORMAT2_URL: // URL entry, 4 to 6 extra fields
        Number = Integer.parseInt(st.nextToken());
        // A number already in use rejects the whole record, so the first definition stays.
        if (LookupUrlInfo(Number) != null) {
          return false;
        }
        int BaseNo = -1, TargetNo = -1;
        c = st.nextToken();
        int BaseURLNo = -1;
        // An empty base field leaves BaseURLNo at -1. Otherwise that base must have been declared
        // on an earlier line.
        if (c.length() > 0) {
          BaseURLNo = Integer.parseInt(c);
          JumpBaseURL tmpBase = LookupBaseUrlNo(BaseURLNo);
          if(tmpBase == null) {
            return false;
          }
          // The entry inherits its base's target. A non-empty target field below overrides it.
          TargetNo = tmpBase.TargetNo;
        }
        String Link = st.nextToken();
        if(Link.length() == 0) {
          Link = null;
        }
        String Title = st.nextToken();
        if(Title.length() == 0) {
          return false;
        }
        int Parent = -1;
        if(st.hasMoreTokens()) {
          c = st.nextToken();
          if(c.length() != 0) {
            TargetNo = TargetNo(c);
          }
          if(st.hasMoreTokens()) {
            c = st.nextToken();
            Parent = Integer.parseInt(c);
            // Parent 0 means the home entry. Any other parent must name an earlier entry, or it
            // drops to -1.
            if(Parent < 0) {
              Parent = -1;
            }
            else if(Parent != 0 &&
                       LookupUrlInfo(Parent) == null) {
              Parent = -1;
            }
          }
        }

        NewUrlInfo = new JumpUrlInfo(Number, BaseURLNo, Link, Title,
                                     TargetNo, Parent);

        // Entries without a link are stored and can be parents, but take no part in HOME, PREV or
        // NEXT.
        Urls.addElement(NewUrlInfo);
        if (Number > maxUrlNo) {
          maxUrlNo = Number;
        }

        if (Link == null) {
          return true;
        }
        // Strip any fragment before comparing with the page looked for.
        int pos = Link.lastIndexOf('#');
        if (pos != -1) {
          Link = Link.substring(0, pos);
        }
        String FullLink = BaseURLadded(BaseURLNo, Link);
        // Compared case-insensitively after the fragment is cut, so page.html#s2 matches
        // page.html.
        boolean lookforIsThis = lookfor.equalsIgnoreCase(FullLink);
        // HOME is the first linked entry and is not reported when that entry is the page itself.
        // Either way, no later entry becomes home.
        if (firstURL) {
          if (!lookforIsThis) {
            jump.gotJumpLink(JumpLink.HOME, FullLink, Title, getTarget(TargetNo));
            home = NewUrlInfo;
          }
          firstURL = false;
        }
        // Checked before the match below, so the linked entry after the page gives NEXT and
        // ReadIndex stops reading.
        if (foundme) {
          jump.gotJumpLink(JumpLink.NEXT, FullLink, Title, getTarget(TargetNo));
          done = true;
        }
        if (lookforIsThis) {
          // last still holds its link as stored, fragment included.
          if (last != null) {
            jump.gotJumpLink(JumpLink.PREV,
                             BaseURLadded(last.BaseURLNo, last.Link),
                             last.Title, getTarget(last.TargetNo));
          }
          if (Parent != -1) {
            String ParFullLink;
            JumpUrlInfo ParInfo;
            // home is null when the first linked entry was the page itself, so no PARENT is
            // reported.
            if (Parent == 0) {
              ParInfo = home;
            }
            else {
              ParInfo = LookupUrlInfo(Parent);
            }

            if (ParInfo != null && ParInfo.Link != null) {
              ParFullLink = BaseURLadded(ParInfo.BaseURLNo, ParInfo.Link);
              jump.gotJumpLink(JumpLink.PARENT, ParFullLink, ParInfo.Title, getTarget(ParInfo.TargetNo));
            }
          }
          foundme = true;
          iam = NewUrlInfo;
        }
        last = NewUrlInfo;
        return true;

      case HI_BASEURL:
        BaseNo = Integer.parseInt(st.nextToken());
        // Base numbers start at 1. 0 and negatives reject the record.
        if (BaseNo <= 0) { // Includes negative BaseNo's
          return false;
        }
        Link = st.nextToken();
        String Target;
        TargetNo = -1;
        if (st.hasMoreTokens()) {
          Target = st.nextToken();
          if (Target.length() != 0) {
            TargetNo = TargetNo(Target);
          }
        }

        // The trailing slash lets BaseURLadded append fields by plain concatenation.
        Link = CheckedBaseURL(Link);

// We will deal with each BaseURL, as well, relative or absolute
        if (Link.length() > 0) {
          try {
            // Resolved against the index file's URL. If that fails, the unresolved text is kept.
            URL tmpURL = new URL(IndexURL, Link);
            if (tmpURL != null) {
              Link = tmpURL.toString();
            }
          } catch (Exception e) { /* Skip this URL */ }
        }

        // A later record with the same number shadows the earlier one, since lookups search from
        // the end.
        BaseURLs.addElement(new JumpBaseURL(BaseNo, Link, TargetNo));
        // Only the first base URL is passed to jump.
        if (firstBaseURL) {
          jump.gotJumpLink(JumpLink.BASEURL, Link, null, getTarget(TargetNo));
          firstBaseURL = false;
        }
        return true;

      case HI_HEADER:
        if (!first) {
          return false; // Not the first line
        }

        int Version = Integer.parseInt(st.nextToken());
        if (Version != 2) {
          // Caught below, so a wrong version is reported like any bad line.
          throw new IOException("Must be format code 2");
        }
        return true;

      // Unknown record codes are ignored without an error report and give false.
      default: // Unknown strings are OK
        break;
      }

    }
    catch (Exception e) {
      // Reached for bad numbers and for missing fields, which make nextToken throw.
      jump.ReportError("JumpIndexFile fail: " + line);
      e.printStackTrace();
    }
    return false;

  }

  /**
   * Add base URL (if relative) to given URL field.
   * If the base URL number isn't known, the field is resolved
   * against the index file's URL.
   *
   * @param BaseURLNo Section number of base URL
   * @param Field Given full or relative URL
   * @return Full URL, or null if the index file's broken
   */
  private String BaseURLadded(int BaseURLNo, String Field) {
    String BaseURL;
    JumpBaseURL baseRec;
    URL tmpURL;

    // A field with a scheme is returned unchanged.
    if (isAbsoluteURL(Field)) {
      return Field;
    }
    baseRec = LookupBaseUrlNo(BaseURLNo);
    if (baseRec == null) {
      try {
        tmpURL = new URL(IndexURL, Field);
        if (tmpURL != null) {
          return tmpURL.toString();
        }
      } catch (Exception e) { /* No URL to return */ }
      return null;
    }
    BaseURL = baseRec.Link;

    if (isAbsoluteURL(BaseURL)) {
      return BaseURL + Field;
    }

    /*
     * Effect is that if BaseURL is relative, it is made relative to
     * the index file, then the new absolute URL forms the prefix for
     * the Field, qv.
     */
    try {
      tmpURL = new URL(IndexURL, BaseURL + Field);
      if (tmpURL != null) {
        return tmpURL.toString();
      }
    } catch (Exception e) { /* Skip this URL */
    }
    return null;
  }

  String getTarget(int TargetNo) {
    // -1 and unknown numbers fall back to _self.
    if (TargetNo >= 0 && TargetNo < Targets.size()) {
      return (String) Targets.elementAt(TargetNo);
    }
    return "_self";
  }

  /**
   * Walks back from the second-to-last entry and returns the nearest entry whose Parent is Number.
   * It gives null once the entry numbered Number is reached or the start is passed.
   */
  public JumpUrlInfo OlderSibling(int Number) {
    JumpUrlInfo rv_UrlInfo;
    for (int i = Urls.size() - 2; i >= 0; i--) {
      rv_UrlInfo = (JumpUrlInfo) Urls.elementAt(i);
      if (Number == rv_UrlInfo.Number) {
        return null;
      }
      if (Number == rv_UrlInfo.Parent) {
        return rv_UrlInfo;
      }
    }
    return null;
  }

  /**
   * Method to create index object. Very simple - all the work is done
   * by the ReadIndex() method...
   * @param jump The Jump applet that creates the index file
   * @param lookfor The URL string to look for in the index file
   */
  JumpIndexFile(Jump jump, String lookfor) { // ctor
    this.jump = jump;
    this.lookfor = lookfor;
  }

  /**
   * Get an index entry object given a section number
   * @param Number The section number to look for
   * (the first section number to be looked for ought really be 1,
   * rather than the reference to the implied HOME section: 0)
   * @return The jump index object for the given section number
   */
  public JumpUrlInfo LookupUrlInfo(int Number) {
    JumpUrlInfo tmp;
    if (Number > maxUrlNo) {
      return null;
    }
    if (Number == LastLookupNo && LastLookupRv != null) {
      return LastLookupRv;
    }

    for (int i = Urls.size() - 1; i >= 0; i--) {
      tmp = (JumpUrlInfo) Urls.elementAt(i);
      if (Number == tmp.Number) {
        return tmp;
      }
    }
    return null;
  }

  /**
   * True only when a run of ASCII letters from the start ends in ':'. mailto:a gives true; a/b:c
   * and 12:x give false.
   */
  static boolean isAbsoluteURL(String url) {
    int i, len = url.length();
    char ch;
    for (i = 0; i < len; i++) {
      ch = url.charAt(i);
      if (ch == ':') {
        return true;
      }
      if ( (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
        break;
      }
    }
    return false;
  }

  private JumpBaseURL LookupBaseUrlNo(int No) {
    // -1 means no base and never matches.
    if (No < 0) {
      return null;
    }
    for (int i = BaseURLs.size() - 1; i >= 0; i--) {
      JumpBaseURL t = (JumpBaseURL) BaseURLs.elementAt(i);
      if (No == t.No) {
        return t;
      }
    }
    return null;
  }

  /**
   * Returns the position of Targ, appending it if new, so the same name always gets the same
   * number.
   */
  int TargetNo(String Targ) {
    int len = Targets.size();
    for (int i = 0; i < len; i++) {
      if ( ( (String) Targets.elementAt(i)).equals(Targ)) {
        return i;
      }
    }
    Targets.addElement(Targ);
    return len;
  }

  /**
   * Parse the index file, looking for the URL this file refers to,
   * and attempting to understand its position in the complete tree
   * of URL's (using the jump object store).
   * Various jump.gotJumpLink methods will be called for the various
   * notable URLs (base, home, parent, previous, next).
   *
   * @param theURL The URL of the index file
   * @param in The file to be read
   *
   * @return 0
   */

  public short ReadIndex(URL theURL, InputStream in) {
    DataInputStream din;
    IndexURL = theURL;

    String line;
    boolean first = true;

    din = new DataInputStream(new BufferedInputStream(in));

    // Any IOException ends reading quietly. The result is 0 either way.
    try {
      // readLine turns each byte into one char without any charset.
      while ( (line = din.readLine()) != null) {
        // A blank line still clears first, so a header after a leading blank line is rejected.
        if (line.length() != 0) {
          // The result is ignored. A bad line is skipped and reading goes on.
          parseIndexLine(line, first);
        }
        if (done) {
          break;
        }
        first = false;
      }
      din.close();
      return 0;
      } catch (IOException e) {}
     return 0;
  }

  // Add a final slash to S, if necessary.
  private String CheckedBaseURL(String S) {
    // Example: docs becomes docs/, and an empty string stays empty.
    int AL = S.length();
    if (AL != 0 && S.charAt(AL - 1) != '/') {
      return S + '/';
    }
    return S;
  }

} // JumpIndexFile class
