/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public interface Component {
    /** en_us translations from every assets/<namespace>/lang/en_us.json on the class path. */
    Map<String, String> LANG = loadLanguage();

    String getString();

    static Component m_237113_(String text) {
        return () -> text;
    }

    static Component m_237115_(String key) {
        return m_237110_(key);
    }

    static Component m_237110_(String key, Object... args) {
        return () -> {
            // Only en_us is read here; the game reads the selected language over en_us.
            String pattern = LANG.getOrDefault(key, key);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i] instanceof Component c ? c.getString() : args[i];
            }
            try {
                // String.format also fills %d, %f and others, which the game's translations
                // reject, showing the raw pattern instead.
                return String.format(pattern, values);
            } catch (IllegalFormatException e) {
                return pattern;
            }
        };
    }

    private static Map<String, String> loadLanguage() {
        Map<String, String> lang = new HashMap<>();
        try {
            Enumeration<URL> roots = Component.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                    }
                }
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(uri))) {
                    for (Path namespace : namespaces) {
                        Path file = namespace.resolve("lang/en_us.json");
                        if (!Files.isRegularFile(file)) continue;
                        try (Reader reader = Files.newBufferedReader(file)) {
                            new Gson().fromJson(reader, JsonObject.class).entrySet()
                                .forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load translations", e);
        }
        return lang;
    }
}
