package cz.beltebex.vzp.signature;

import java.security.Security;

/**
 * Stand-in for the Windows JDK's part: registers the SunMSCAPI stand-in, then starts the program.
 */
public class Launcher {

    public static void main(String[] args) {
        Security.addProvider(new WindowsStoreProvider());
        Main.main(args);
    }
}
