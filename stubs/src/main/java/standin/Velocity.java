/* Part of the stand-in Confluence host: renders the apps' Velocity templates from their class paths. */
package standin;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Velocity {
    private final VelocityEngine engine = new VelocityEngine();

    Velocity() {
        engine.init();
    }

    /** Renders a template given as text (a web item's link). */
    public String evaluate(String template, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.evaluate(new VelocityContext(new java.util.HashMap<>(context)), out, "inline", template);
        return out.toString();
    }

    public String render(ClassLoader loader, String templateName, Map<String, Object> context) {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        InputStream in = loader.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("No template " + templateName);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringWriter out = new StringWriter();
            engine.evaluate(new VelocityContext(new java.util.HashMap<>(context)), out, name, reader);
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
