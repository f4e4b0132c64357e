/*
 * Abstract factory for MessageResources; createFactory returns a new
 * PropertyMessageResourcesFactory on every call, and returnNull starts as true.
 */
package com.valvario.frame.util.resource;

import java.io.Serializable;

public abstract class MessageResourcesFactory implements Serializable {

    private static final long serialVersionUID = 2316386452211412785L;

    /**
     * 找不到消息时是否返回null
     */
    protected boolean returnNull = true;

    public abstract MessageResources createResources(String config);

    public static MessageResourcesFactory createFactory() {
        return new PropertyMessageResourcesFactory();
    }
}
