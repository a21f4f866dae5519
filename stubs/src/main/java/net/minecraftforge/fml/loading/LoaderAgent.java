/* Stand-in for Forge 1.20.1's loader (not Forge's code): a java agent that boots Mixin, applies the mods' mixin
   configs to every class as it loads, fills LoadingModList and constructs the @Mod classes. */
package net.minecraftforge.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterJava;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class LoaderAgent {
    /** Mixin and the libraries it runs on are never transformed: loading them must not re-enter it. */
    private static final Pattern SKIPPED = Pattern.compile("^(java|javax|jdk|sun|com/sun|org/objectweb|org/spongepowered"
            + "|com/google|net/minecraftforge/fml/loading)/.*");
    /**
     * Picks only double-quoted modId values at the start of a line, where Forge reads mods.toml
     * with a full TOML parser, so other string forms are missed here.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final List<Object> MODS = new ArrayList<>();
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    private static IMixinTransformer transformer;

    private LoaderAgent() {
    }

    /** The @Mod instances the loader constructed. */
    public static List<Object> mods() {
        return Collections.unmodifiableList(MODS);
    }

    /** The mixin classes that were applied to a target so far. */
    public static Set<String> appliedMixins() {
        return Collections.unmodifiableSet(APPLIED);
    }

    /**
     * Finds mods only through mods.toml resources on the class path; Forge also scans its mods
     * folder.
     */
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Map<String, URL> modRoots = new HashMap<>();
        for (URL toml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Matcher matcher = MOD_ID.matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                // A mod id listed in two mods.toml files keeps only the last one found, where
                // Forge reports duplicate mod ids as an error.
                modRoots.put(matcher.group(1), toml);
            }
        }
        LoadingModList.set(modRoots.keySet());

        MixinBootstrap.init();
        for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (configs != null) {
                    for (String config : configs.split(",")) {
                        Mixins.addConfiguration(config.trim());
                    }
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader classLoader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                // Forge transforms only classes that its own game class loader defines; here Mixin
                // sees any class that a non-bootstrap loader defines outside the skipped packages.
                if (name == null || classLoader == null || SKIPPED.matcher(name).matches()) {
                    return null;
                }
                try {
                    return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable error) {
                    // The JVM swallows what a transformer throws, so it is printed here.
                    error.printStackTrace();
                    return null;
                }
            }
        });
        // Constructs mods in the class-path order of their mods.toml files, where Forge first
        // sorts them by declared dependencies.
        for (URL toml : new LinkedHashSet<>(modRoots.values())) {
            constructMods(toml, modRoots.keySet());
        }
    }

    private static void constructMods(URL toml, Set<String> modIds) throws Exception {
        List<byte[]> classes = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (var entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        classes.add(jar.getInputStream(entry).readAllBytes());
                    }
                }
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    classes.add(Files.readAllBytes(file));
                }
            }
        }
        for (byte[] bytes : classes) {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
            if (node.visibleAnnotations == null) {
                continue;
            }
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if ("Lnet/minecraftforge/fml/common/Mod;".equals(annotation.desc)
                        && modIds.contains(String.valueOf(annotation.values.get(1)))) {
                    // Loads the @Mod class through the application class loader and calls its
                    // public no-argument constructor directly, where Forge loads mods in its own
                    // transforming class loader.
                    MODS.add(Class.forName(node.name.replace('/', '.')).getConstructor().newInstance());
                }
            }
        }
    }

    /** Mixin service over the application class loader. */
    public static final class Service extends MixinServiceAbstract
            implements IClassProvider, IClassBytecodeProvider {
        @Override
        public String getName() {
            return "WeltenorStandIn";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) {
                transformer = factory.createTransformer();
                ((Extensions) transformer.getExtensions()).add(new AppliedMixins());
            }
            super.offer(internal);
        }

        @Override
        protected ILogger createLogger(String name) {
            return new LoggerAdapterJava(name);
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of(ClientSide.class.getName());
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return ClassLoader.getSystemResourceAsStream(name);
        }

        @Override
        public URL[] getClassPath() {
            return Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                    .map(entry -> {
                        try {
                            return new File(entry).toURI().toURL();
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }).toArray(URL[]::new);
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, true, ClassLoader.getSystemClassLoader());
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return findClass(name, initialize);
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode(Opcodes.ASM9);
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }
    }

    /** Records which mixins each transformed class received. */
    private static final class AppliedMixins implements IExtension {
        @Override
        public boolean checkActive(MixinEnvironment environment) {
            return true;
        }

        @Override
        public void preApply(ITargetClassContext context) {
        }

        @Override
        public void postApply(ITargetClassContext context) {
            try {
                Field field = context.getClass().getDeclaredField("mixins");
                field.setAccessible(true);
                for (Object mixin : (Collection<?>) field.get(context)) {
                    APPLIED.add(((IMixinInfo) mixin).getClassName());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void export(MixinEnvironment environment, String name, boolean force, ClassNode classNode) {
        }
    }

    /** Reports the client side, so the config's client mixins apply. */
    public static final class ClientSide extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override
        public void init() {
        }

        @Override
        public String getSideName() {
            // Always reports the client side, where Forge reports the distribution it was launched
            // as, so client mixins apply even when no client runs.
            return "CLIENT";
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers() {
            return null;
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value != null ? value.toString() : defaultValue;
        }
    }
}
