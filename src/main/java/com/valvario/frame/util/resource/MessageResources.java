/*
 * Abstract message lookup by key that keeps the config string it was created from and whether a
 * missing key yields null; subclasses implement getMessage.
 */
package com.valvario.frame.util.resource;

import java.io.Serializable;

public abstract class MessageResources implements Serializable {

    private static final long serialVersionUID = -3498208393651417906L;

    protected String config;

    protected boolean returnNull;

    public MessageResources(MessageResourcesFactory factory, String config, boolean returnNull) {
        this.config = config;
        this.returnNull = returnNull;
    }

    public abstract String getMessage(String key);
}
