/*
 * A mutable record of one saved character, every field set once by the constructor and left public
 * for direct reads and writes; worldNr and levelNr are the only numeric fields, the rest are kept
 * as strings exactly as given.
 */
package app.ui;

/**
 * One saved character, as stored in the settings XML (savedCharacters/character).
 * savePassword is "always" or "never".
 */
public class CharacterEntry {
    public String version;
    public String name;
    public String password;
    public int worldNr;
    public int levelNr;
    public String lastLogin;
    public String vocation;
    public String gender;
    public String savePassword;

    public CharacterEntry(String version, String name, String password, int worldNr, int levelNr,
                          String lastLogin, String vocation, String gender, String savePassword) {
        this.version = version;
        this.name = name;
        this.password = password;
        this.worldNr = worldNr;
        this.levelNr = levelNr;
        this.lastLogin = lastLogin;
        this.vocation = vocation;
        this.gender = gender;
        this.savePassword = savePassword;
    }
}
