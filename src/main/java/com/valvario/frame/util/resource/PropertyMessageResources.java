/*
 * Loads messages from a properties file on the context class loader, finding the file from the
 * dotted config name, and answers key lookups from it. A missing file or a null config leaves the
 * set empty; a missing key returns null or a marked key, depending on returnNull.
 */
package com.valvario.frame.util.resource;

import java.io.InputStream;
import java.util.Properties;

/**
 * 从类路径上的属性文件读取消息, config为包名形式: com.example.ApplicationResources
 */
public class PropertyMessageResources extends MessageResources {

    private static final long serialVersionUID = 7460416004452470435L;

    private Properties messages = new Properties();

    public PropertyMessageResources(MessageResourcesFactory factory, String config, boolean returnNull) {
        super(factory, config, returnNull);
        if (config == null) {
            return;
        }
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(
                config.replace('.', '/') + ".properties");
        if (in != null) {
            try {
                try {
                    // Properties.load on a stream decodes ISO 8859-1, so other characters need
                    // unicode escapes in the file.
                    messages.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new RuntimeException("加载消息资源失败 " + config, e);
            }
        }
    }

    @Override
    public String getMessage(String key) {
        String message = messages.getProperty(key);
        if (message == null && !returnNull) {
            // A missing key hello.title comes back as "???hello.title???".
            return "???" + key + "???";
        }
        return message;
    }
}
