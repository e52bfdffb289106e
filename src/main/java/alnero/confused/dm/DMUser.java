/*
 * Holds one conversation participant as parsed from the server.
 */
package alnero.confused.dm;

public class DMUser {
    public int id;
    public String full_name;
    public String profile_picture;
}
