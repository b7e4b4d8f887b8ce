package com.garnetor.build.ant;

import java.security.Provider;
import java.security.Security;
import java.util.Vector;

import org.apache.tools.ant.Main;

/** Utility that sets up environment for running Ant. */

public class AntRunner {

    /** The entry to starting up Ant. */
    public static void main(String[] argv) {
        // Record the ant arguments which are before --
        Vector antargs = new Vector();
        int arg;
        // Arguments up to the first "--" go to Ant; without a "--" all of them do and the property
        // loop below never runs.
        for (arg=0; arg < argv.length; arg++) {
            if (argv[arg].equals("--")) {
                break;
            }
            antargs.add(argv[arg]);
        }
        // Skip the -- argument
        arg++;

        // Turn the arguments after -- into system properties
        int argnum = 1;
        for (; arg < argv.length; arg++) {
            String argument = argv[arg];
            if (argument.startsWith("-D")) {
                // Arg is a variable definition
                String key = argument.substring(2, argument.length());
                String value = null;
                int pos = key.indexOf("=");
                // Only "-Dkey=value" with a non-empty key is set as a property; "-D", "-Dfoo" and
                // "-D=x" are instead stored whole as the next numbered arg.N property.
                if (pos > 0) {
                    value = key.substring(pos + 1);
                    key = key.substring(0, pos);
                    System.setProperty(key, value);
                } else {
                    System.setProperty("arg."+Integer.toString(argnum), argv[arg]);
                    argnum++;
                }
            } else {
                // Value arguments are numbered arg.1, arg.2,...
                System.setProperty("arg."+Integer.toString(argnum), argv[arg]);
                argnum++;
            }
        }

        // Install security prov.
        String securityProvider = System.getProperty("wasp.security.provider");
        // The provider is put first in the list so it wins over the built-in ones; a missing or
        // broken provider is only reported and Ant still starts.
        if (securityProvider != null) {
            try {
                Class clazz = Class.forName(securityProvider);
                Provider provider;
                provider = (Provider)clazz.newInstance();
                Security.insertProviderAt(provider, 1);
             } catch(ClassNotFoundException e) {
                System.err.println("Could not load security provider " + securityProvider);
            } catch(Exception e) {
                System.err.println("Could not instanciate security provider " + securityProvider);
            }
        }

        // Record the number of arguments
        System.setProperty("args", Integer.toString(argnum-1));

        // Start up ant with the arguments that came before --
        String[] antargv = new String[antargs.size()];
        for (int i=0; i<antargs.size(); i++) {
            antargv[i] = (String)(antargs.get(i));
        }
        Main.main(antargv);
    }
}
