/*
 * Holds one message; text and fullName start as empty strings.
 */
package alnero.confused.dm;

public class DMMessage {
    public String text = "";
    public int userID;
    public String fullName = "";
    public long time;
    public int id;
    public int convoID;
    public String profilePicture;
}
