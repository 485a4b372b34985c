/**
 * Holds a number, a link string and a target number, all set once by its constructor.
 */
class JumpBaseURL {
    public int No;
    public String Link;
    public int TargetNo;

    public JumpBaseURL (int no, String link, int targetNo) {
	No = no; Link = link; TargetNo = targetNo;
    }
}
