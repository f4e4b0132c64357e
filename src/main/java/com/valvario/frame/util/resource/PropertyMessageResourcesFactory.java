/*
 * Builds a PropertyMessageResources for a config string, passing itself and its inherited
 * returnNull setting.
 */
package com.valvario.frame.util.resource;

public class PropertyMessageResourcesFactory extends MessageResourcesFactory {
    private static final long serialVersionUID = -5597247824526780278L;

    
    @Override
    public MessageResources createResources(String config) {
        return 
            new PropertyMessageResources(this,config,returnNull);
    }
}
