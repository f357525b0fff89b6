package app.mcs;

/**
 * A keyboard layout named like its keymaps/locales/&lt;name&gt;.klc file; its hex id comes from the
 * KeyboardLayoutIds list.
 */
public class KeyboardLayout
{
    private final String name;

    public KeyboardLayout(String name)
    {
        this.name = name;
    }

    /**
     * The layout's hex id from the list, or the name itself (upper case) when the name already
     * is an 8-digit hex id. Empty when neither applies.
     */
    public String getHexId()
    {
        String hex = KeyboardLayoutIds.names.get(name);
        if (hex != null) {
            return hex;
        }
        if (name.length() == 8 && name.matches("[0-9a-fA-F]{8}")) {
            return name.toUpperCase();
        }
        return "";
    }
}
