/*
 * Holds the single user option ExternalBrowser and persists it in Options.txt as one line reading
 * ExternalBrowser=1 or ExternalBrowser=0.
 */
package at.dorvimex.CharlyDApp.globals;

public class Options {

    public boolean ExternalBrowser;
    private final GlobalMethods mGlobal;

    public Options(GlobalMethods global) {
        mGlobal = global;
    }

    public void ClearOptions() {
        ExternalBrowser = false;
    }

    public void ReadOptions() {
        // Only an exact line "ExternalBrowser=1" turns the option on. A missing file reads as off.
        ExternalBrowser = mGlobal.ReadFile("Options.txt").contains("ExternalBrowser=1");
    }

    public void WriteOptions() {
        mGlobal.WriteFile("Options.txt", "ExternalBrowser=" + (ExternalBrowser ? 1 : 0), false);
    }
}
