package com.priretec.priretec.classes.DBLayer;

/**
 * A member as the SOAP service sends it. Fields are filled by name by SOAPExtensions.DeSerialize.
 */
public class WS_Members {
    public long MemberID;
    public String Name;
    public String Email;
    public int Age;
    public String Plaka;
    public String ProfileImage;
    public double Distance;
    public int MembershipType;
    public int NewMessageCount;
    public Boolean SettingsNot;
    public String AccessToken;

    /** "Ayşe, 28"; without a known age only the name. */
    public String GetNameWithAge() {
        return Age > 0 ? Name + ", " + Age : Name;
    }
}
