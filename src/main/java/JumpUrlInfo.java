/** Holds information about an index record */

class JumpUrlInfo {
  /**
   * Unique within an index, since parsing rejects a repeated number.
   */
  public int Number;
/** Index into BaseURLs */
  public int BaseURLNo;
  /**
   * null when the record had no link. It may keep a '#' fragment.
   */
  public String Link;
  public String Title;
/** Index into Targets */
  public int TargetNo;
/** 0 means the home entry, -1 means none, > 0 is an index entry number */
  public int Parent;

  public JumpUrlInfo(int Number, int BaseURLNo, String Link,
                     String Title, int TargetNo, int Parent) {
    this.Number = Number;
    this.BaseURLNo = BaseURLNo;
    this.Link = Link;
    this.Title = Title;
    this.TargetNo = TargetNo;
    this.Parent = Parent;
  }
} // JumpUrlInfo class
