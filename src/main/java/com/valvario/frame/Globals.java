package com.valvario.frame;

/**
 * Attribute and parameter names shared across the framework. Lookups match on the exact string, so
 * changing a value breaks any code that still stores or reads under the old name.
 */
public class Globals {

    // ---------------------------------------------------- Service Context

    /**
     * The application-scope attribute key under which our Servlet Context
     * is stored.
     */
    public static final String RBC_SERVICE_CONTEXT = "com.valvario.frame.ServiceContext";//com.valvario.frame.RbcFrameContext
    
    /**
     * RbcFrameListener stores the current RbcContext here each time the configuration is loaded.
     */
    public static final String RBC_CONTEXT_KEY = "com.jalrino.rbc.RbcContext"; 
       
    /**
     * The application-scope attribute key under which our JDBC pool manager
     * is stored.
     */
    public static final String JDBC_POOL_MANAGER = "com.valvario.dbpool.JdbcPoolManager";
    
    
    /**
     * The application-scope attribute key under which the application
     * resources are stored.
     */
    public static final String WEBAPPS_RESOURCE_KEY = "com.valvario.frame.action.RESOURCE_APP_KEY";
    
    public static final String MAP_DEFAULT_FORWARD = "com.valvario.frame.action.DEFAULT_FORWARD";
    
    public static final String ACTION_MAPPING_KEY = "com.valvario.frame.actiom.ACTION_MAPPING_KEY";
    
    public static final String RBC_DICTIONARY_KEY = "com.valvario.frame.action.dictionary";

    public static final String ACTION_SERVLET_KEY = "com.valvario.frame.action.ACTION_SERVLET";

    public static final String CANCEL_KEY = "com.valvario.frame.action.CANCEL";

    public static final String BEAN_KEY = "com.valvario.frame.taglib.html.BEAN";

    public static final String MODULE_KEY = "com.valvario.frame.action.MODULE";

    public static final String MODULE_PREFIXES_KEY = "com.valvario.frame.globals.MODULE_PREFIXES";

    public static final String ORIGINAL_URI_KEY = "com.valvario.frame.globals.ORIGINAL_URI_KEY";

    public static final String ERROR_KEY = "com.valvario.frame.action.ERROR";

    public static final String EXCEPTION_KEY = "com.valvario.frame.action.EXCEPTION";

    public static final String LOCALE_KEY = "com.valvario.frame.action.LOCALE";

    public final static String MAPPING_KEY = "com.valvario.frame.action.mapping.instance";

    public static final String MESSAGE_KEY = "com.valvario.frame.action.ACTION_MESSAGE";

    public static final String MESSAGES_KEY = "com.valvario.frame.action.MESSAGE";

    public static final String MULTIPART_KEY = "com.valvario.frame.action.mapping.multipartclass";

    public static final String PLUG_INS_KEY = "com.valvario.frame.action.PLUG_INS";

    public static final String REQUEST_PROCESSOR_KEY = "com.valvario.frame.action.REQUEST_PROCESSOR";

    public static final String SERVLET_KEY = "com.valvario.frame.action.SERVLET_MAPPING";

    public static final String TRANSACTION_TOKEN_KEY = "com.valvario.frame.action.TOKEN";

    public static final String XHTML_KEY = "com.valvario.frame.globals.XHTML";

    // ---------------------------------------------------- Html TagLib 

    /**
     * The package name for the HTML tag library.
     */
    public static final String TAGLIB_PACKAGE = "com.valvario.frame.taglib.html";

    /**
     * The attribute name under which we dynamically generate the
     * property name for cancel buttons.
     */
    public static final String CANCEL_PROPERTY = "com.valvario.frame.taglib.html.CANCEL";

    /**
     * The attribute name under which we dynamically generate the
     * extended property name for cancel buttons.
     */
    public static final String CANCEL_PROPERTY_X = "com.valvario.frame.taglib.html.CANCEL.x";

    /**
     * The request attribute key for our token.
     */
    public static final String TOKEN_KEY = "com.valvario.frame.taglib.html.TOKEN";    
    

}
