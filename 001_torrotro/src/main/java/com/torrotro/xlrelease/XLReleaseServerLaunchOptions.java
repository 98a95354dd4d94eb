/*
 * Parses the server's command-line flags into a value object. parseCommandLine is the only place
 * that fills the fields, and it returns null when it printed the usage instead.
 */
package com.torrotro.xlrelease;

/**
 * The command-line options of the server start.
 */
public class XLReleaseServerLaunchOptions {
    private boolean doSetup;
    private boolean reinitialize;
    private boolean force;
    private String defaultsFile;
    private String repositoryKeystorePassword;

    /**
     * Returns null after printing the usage, for -help or an argument that is not understood.
     */
    public static XLReleaseServerLaunchOptions parseCommandLine(String[] args) {
        XLReleaseServerLaunchOptions options = new XLReleaseServerLaunchOptions();
        // Flags may come in any order and may repeat; the boolean flags only ever switch on, and a
        // repeated value option keeps its last value.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-setup")) {
                options.doSetup = true;
            } else if (arg.equals("-reinitialize")) {
                options.reinitialize = true;
            } else if (arg.equals("-force")) {
                options.force = true;
            } else if (arg.equals("-setup-defaults") && i + 1 < args.length) {
                // ++i consumes the value, so the loop does not read it again as a flag. A trailing
                // "-setup-defaults" with nothing after it fails the length test and falls to the
                // error branch.
                options.defaultsFile = args[++i];
            } else if (arg.equals("-repository-keystore-password") && i + 1 < args.length) {
                options.repositoryKeystorePassword = args[++i];
            } else {
                // -help and -h print only the usage; any other unknown or incomplete argument is
                // first reported on standard error.
                if (!arg.equals("-help") && !arg.equals("-h")) {
                    System.err.println("Invalid or incomplete option: " + arg);
                }
                printUsage();
                return null;
            }
        }
        return options;
    }

    private static void printUsage() {
        System.out.println("Usage: run.sh [options]");
        System.out.println(" -setup                                  run the setup wizard and do not start the server");
        System.out.println(" -reinitialize                           reinitialize the configuration and delete the repository and archive (implies -setup)");
        System.out.println(" -force                                  do not ask for confirmation on -reinitialize");
        System.out.println(" -setup-defaults FILE                    properties file with the settings for -reinitialize");
        System.out.println(" -repository-keystore-password PASSWORD  password of the password encryption key store");
        System.out.println(" -help                                   print this help");
    }

    public boolean isDoSetup() {
        // -reinitialize counts as setup even without -setup.
        return doSetup || reinitialize;
    }

    public boolean isReinitialize() {
        return reinitialize;
    }

    public boolean isForce() {
        return force;
    }

    public String getDefaultsFile() {
        return defaultsFile;
    }

    public String getRepositoryKeystorePassword() {
        return repositoryKeystorePassword;
    }
}
