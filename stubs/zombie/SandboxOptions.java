// Stand-in for the game's sandbox options: the options a mod's sandbox option file declares, each
// holding its default until the host sets a value.
package zombie;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SandboxOptions {
    public static SandboxOptions instance = new SandboxOptions();

    private static final Pattern OPTION = Pattern.compile("option\\s+([\\w.]+)\\s*\\{([^}]*)\\}");
    private final Map<String, SandboxOption> options = new LinkedHashMap<>();

    public SandboxOption getOptionByName(String name) {
        return options.get(name);
    }

    /** Declares the options of a sandbox option file, at their defaults. */
    public void load(Path file) throws IOException {
        Matcher m = OPTION.matcher(Files.readString(file));
        while (m.find()) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String part : m.group(2).split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            SandboxOption option = new SandboxOption(m.group(1), fields.get("type"));
            option.set(fields.get("default"));
            options.put(option.name, option);
        }
    }

    /** Sets a declared option from its text form, as the sandbox screen does. */
    public void set(String name, String value) {
        options.get(name).set(value);
    }

    public static class SandboxOption {
        public final String name, type;
        private Object value;

        SandboxOption(String name, String type) {
            this.name = name;
            this.type = type;
        }

        void set(String text) {
            value = switch (type) {
                case "boolean" -> Boolean.parseBoolean(text);
                case "integer" -> Integer.parseInt(text);
                case "double" -> Double.parseDouble(text);
                default -> text;
            };
        }

        public SandboxOption asConfigOption() {
            return this;
        }

        public Object getValueAsObject() {
            return value;
        }
    }
}
