/*
 * Holds one conversation for the list; fixedTitle is the participants' names joined with ", ".
 */
package alnero.confused.dm;

import java.util.ArrayList;

public class DMConversation {
    public int id;
    public String title;
    public ArrayList<DMUser> participants = new ArrayList<DMUser>();
    public String fixedTitle;
    public long lastUpdateTime;
    public String lastMessage;
}
