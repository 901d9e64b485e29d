/*
 * Collects the server's shared constants: configuration property keys, mostly under the
 * jvueserver. namespace, each paired by name with a default value, plus default directory and file
 * names, two process exit codes and unit factors. The interface is package-private, so only code
 * in this util package can refer to it or implement it.
 */
package com.melsanor.jvueserver.util;

// package private interface.
interface JVueServerDefs
{
    int EXIT_CODE_FAILURE                 = 201;
    int EXIT_CODE_REBOOT                  = 202;

    /** The jVueServer name **/
    String PROP_JVUESERVER_NAME          =  "jVueServer" ;

    String PROP_PROFILENAME             = "VueServer.ini";
    
    String PROP_VERSION_EXTRALIBS          =  "jvueserver.version.extralibraries" ;
    String PROP_VERSION_DEFAULT_EXTRALIBS =  "";
    
    String PROP_REBOOT_TIMEOUT = "jvueserver.reboot.timeout";
    String PROP_DIAGNOSTICS_PERIOD = "jvueserver.diagnostics.period";
    String PROP_DIAGNOSTICS_START = "jvueserver.diagnostics.start";
    String PROP_DIAGNOSTICS_FORMAT = "jvueserver.diagnostics.format";
    /**
     * Unit factors for converting times, e.g. 30 minutes is 30 * 60 * 1000 = 1,800,000 ms.
     */
    int SECONDS_PER_MINUTE = 60;
    int MILLIS_PER_SECOND = 1000;
    int PROP_REBOOT_DEFAULT_TIMEOUT = 30;
    /**
     * This key ends in a dot, as PROP_SERVER_URL does, so it is a prefix and not a complete key.
     */
    String PROP_RMI_HOST      = "jvueserver.rmi.host.";

    String PROP_MARKUPS_DIR             = "jvueserver.markups.directory";
    String PROP_MARKUPS_DEFAULT_DIR     = "Markups";
    String PROP_MARKUPS_INIFILE         = "markups.map";
    String PROP_MARKUPS_PERMISSIONS     = "jvueserver.markups.permissions";
    String PROP_MARKUPS_DEFAULT_PERM    = "";
    String PROP_MARKUPS_SYMBOL_DIR      = "jvueserver.markups.symbols.directory";
    String PROP_MARKUPS_LOCAL_DIR       = "jvueserver.markups.local.directory";

    String PROP_CACHE_DIR               = "jvueserver.cache.directory";
    String PROP_CACHE_DEFAULT_DIR       = "Cache";
    String PROP_CACHE_SIZE              = "jvueserver.cache.size";
    int PROP_CACHE_DEFAULT_SIZE         = 4096;
    String PROP_CACHE_MAXNUMFILES       = "jvueserver.cache.maxnumfiles";
    int PROP_CACHE_DEFAULT_MAXNUMFILES  = 64000;
    String PROP_CACHE_MAXLIFETIME       = "jvueserver.cache.maxlifetime";
    int PROP_CACHE_DEFAULT_MAXLIFETIME  = 30;
    String PROP_CACHE_ASCII             = "jvueserver.cache.forceascii";
    int PROP_CACHE_DEFAULT_ASCII        = 0;

    String PROP_SYMBOL_DEFAULT_DIR      = "Symbols";

    String PROP_USERS_DIR               = "jvueserver.users.directory";
    String PROP_USERS_DEFAULT_DIR       = "Profiles";
    String PROP_LOGS_DIR                = "jvueserver.logs.directory";
    String PROP_LOGS_DEFAULT_DIR        = "Logs";
    String PROP_USERS_TIMEOUT           = "jvueserver.users.timeout";
    /**
     * Given in seconds, as its comment states: 1800 / 60 = 30 minutes.
     */
    int PROP_USERS_DEFAULT_TIMEOUT      = 1800; // Default To 30 minutes
    String PROP_USERS_DEFAULTINI        = "jvueserver.users.defaultini";
    String PROP_USERS_DEFAULT_DEFAULTINI = "default.ini";
    String PROP_USERS_ALLUSERSINI       = "jvueserver.users.allusersini";
    String PROP_USERS_DEFAULT_ALLUSERSINI= "allusers.ini";

    String PROP_CONFIG_DEFAULT_DIR      = "config";
    String PROP_CLIENT_DEFAULT_DIR      = "client";
    String PROP_BIN_DEFAULT_DIR         = "bin";

    String PROP_BIN_DIR                 = "jvueserver.bindir";
    String PROP_BASE_DIR                = "jvueserver.basedir";
    String PROP_SERVER_DIR              = "jvueserver.server.directory";
    /**
     * An empty default directory name, unlike the other defaults, which name a subdirectory.
     */
    String PROP_SERVER_DEFAULT_DIR      = "";
    String PROP_SERVER_URL              = "jvueserver.server.url.";
    String PROP_UI_DEFAULTFILE          = "default.gui";

    String PROP_PROCESS_POOLSIZE        = "jvueserver.processPoolSize";

    //Expose the collaboration DMS arguments filter
    String PARAM_COLLAB_DMSARGSFILTER = "jvueserver.collaboration.dmsargsfilter";
    /**
     * A regular expression with .* on both sides, so a whole-string match accepts any name
     * containing JSESSIONID, USERNAME or PASSWORD anywhere, e.g. MY_PASSWORD_X. It is case
     * sensitive, so lowercase password does not match.
     */
    String PARAM_COLLAB_DEFAULT_DMSARGSFILTER = ".*(JSESSIONID|USERNAME|PASSWORD).*";

    //Expose the profile options filter    
    String PROP_PROFILE_OPTIONS_FILTER = "jvueserver.profile.options.filter";
    /**
     * An alternation of three exact option names with no wildcards: a whole-string match accepts
     * XFONTPATHS but not XFONTPATHS2.
     */
    String PROP_PROFILE_DEFAULT_OPTIONS_FILTER = "(XREFPATHS|XFONTPATHS|BKIMAGES)";

    //Expose the profile markups filter
    String PROP_PROFILE_MARKUPS_FILTER = "jvueserver.profile.markups.filter";
    /**
     * A single literal name, so it matches only SIGNOFFFILE unless the property overrides it.
     */
    String PROP_PROFILE_DEFAULT_MARKUPS_FILTER = "SIGNOFFFILE";
    
    //Expose the authentication flag for jVueServer
    String PROP_AUTHENTICATION_ENABLED = "jvueserver.authentication.enable";
}
