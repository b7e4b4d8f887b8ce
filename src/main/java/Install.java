/*
 * Sets up and starts the installer build through Ant, and it must be run from the directory
 * holding Install.class, otherwise it prints an error and exits with status 1. It sets the
 * wasp.home property to the parent of the working directory and sets real.hostname to the local
 * host name. It then passes the caller's arguments to AntRunner.main, after a -buildfile option
 * naming the install file.
 */
import com.garnetor.build.ant.AntRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Utility that sets up environment for running Ant. */

public class Install {

    /** The entry to starting up Ant. */
    public static void main(String[] argv) {
        // First check we are in the bin directory
        File f = new File("Install.class");
        if (f.exists()) {
            // Setup Ant properties
            String userDir = System.getProperty("user.dir");
            String parent = new File(userDir).getParent();
            System.out.println("user.dir : " + userDir);
            // A second character of ':' marks a Windows drive path, so "c:\wasp" becomes
            // "C:\wasp".
            if ( (parent.length() >= 2)
                 && (parent.charAt(1) == ':')){
                // forcing the drive to be upper case.
                parent = parent.substring(0, 1).toUpperCase()+parent.substring(1);
            }
            System.out.println("wasp.home: " + parent);
            System.setProperty("wasp.home", parent);
            String realHostName = null;
            try {
                // Both an unresolvable host and a security manager denying the lookup fall back to
                // "localhost".
                try {
                    realHostName = InetAddress.getLocalHost().getHostName();
                } catch(UnknownHostException e) {
                    realHostName = "localhost";
                }
            } catch(SecurityException e) {
                realHostName = "localhost";
            }
            System.out.println("real.hostname: " + realHostName);
            System.setProperty("real.hostname", realHostName);

            // For example, argv {"install"} becomes {"-buildfile", "install.xml", "install"},
            // unless the install.file property names another build file.
            String[] args = new String[2 + argv.length];
            args[0] = "-buildfile";
            args[1] = System.getProperty("install.file", "install.xml");
            if (argv.length > 0) {
                System.arraycopy(argv, 0, args, 2, argv.length);
            }
            AntRunner.main(args);
        } else {
            System.err.println("Run Install in the bin directory.");
            System.exit(1);
        }
    }
}
