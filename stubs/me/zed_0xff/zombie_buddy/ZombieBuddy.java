// Stand-in for the mod loader (ZombieBuddy): reads a mod's mod.info, puts its jar on the class path
// when its classes are not there yet, weaves every @Patch class of the mod's package onto its target
// method with ByteBuddy Advice, registers the @LuaMethod(global = true) methods under their Lua names,
// declares the mod's sandbox options (the game's part of loading a mod) and runs <package>.Main.main.
package me.zed_0xff.zombie_buddy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Type;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.JavaModule;
import net.bytebuddy.utility.OpenedClassReader;

import se.krka.kahlua.integration.annotations.LuaMethod;
import zombie.Lua.LuaManager;
import zombie.SandboxOptions;

public final class ZombieBuddy {
    /** each Patch annotation and the Advice annotation it stands for */
    private static final Map<String, String> ADVICE = Map.of(
            Type.getDescriptor(Patch.OnEnter.class), Type.getDescriptor(Advice.OnMethodEnter.class),
            Type.getDescriptor(Patch.OnExit.class), Type.getDescriptor(Advice.OnMethodExit.class),
            Type.getDescriptor(Patch.Argument.class), Type.getDescriptor(Advice.Argument.class),
            Type.getDescriptor(Patch.Return.class), Type.getDescriptor(Advice.Return.class),
            Type.getDescriptor(Patch.This.class), Type.getDescriptor(Advice.This.class));

    private ZombieBuddy() {
    }

    /** Loads the mod in {@code modDir} and runs its Main. */
    public static void load(Path modDir) throws Exception {
        Properties info = new Properties();
        try (Reader r = Files.newBufferedReader(modDir.resolve("mod.info"))) {
            info.load(r);
        }
        String pkg = info.getProperty("javaPkgName");
        ClassLoader loader = ZombieBuddy.class.getClassLoader();
        Instrumentation inst = ByteBuddyAgent.install();
        String jar = info.getProperty("javaJarFile");
        if (loader.getResource(pkg.replace('.', '/') + "/Main.class") == null && jar != null) {
            inst.appendToSystemClassLoaderSearch(new JarFile(modDir.resolve(jar).toFile()));
        }

        Map<String, List<Class<?>>> patchesByTarget = new LinkedHashMap<>();
        for (String name : classesIn(loader, pkg)) {
            Class<?> c = Class.forName(name, false, loader);
            Patch patch = c.getAnnotation(Patch.class);
            if (patch != null) patchesByTarget.computeIfAbsent(patch.className(), k -> new ArrayList<>()).add(c);
            for (Method m : c.getDeclaredMethods()) {
                LuaMethod lua = m.getAnnotation(LuaMethod.class);
                if (lua != null && lua.global()) LuaManager.register(lua.name(), m);
            }
        }
        weave(inst, loader, patchesByTarget);

        Path sandbox = modDir.resolve("media/sandbox-options.txt");
        if (Files.exists(sandbox)) SandboxOptions.instance.load(sandbox);
        Class.forName(pkg + ".Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }

    private static void weave(Instrumentation inst, ClassLoader loader, Map<String, List<Class<?>>> patchesByTarget)
            throws IOException {
        AgentBuilder agent = new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onError(String typeName, ClassLoader cl, JavaModule module, boolean loaded,
                            Throwable t) {
                        System.err.println("[ZombieBuddy] could not patch " + typeName + ": " + t);
                    }
                });
        for (Map.Entry<String, List<Class<?>>> e : patchesByTarget.entrySet()) {
            List<AsmVisitorWrapper> advices = new ArrayList<>();
            for (Class<?> patchClass : e.getValue()) {
                String method = patchClass.getAnnotation(Patch.class).methodName();
                advices.add(advice(patchClass, loader).on(ElementMatchers.named(method)));
            }
            agent = agent.type(ElementMatchers.named(e.getKey()))
                    .transform((DynamicType.Builder<?> builder, TypeDescription type, ClassLoader cl,
                            JavaModule module, java.security.ProtectionDomain pd) -> {
                        for (AsmVisitorWrapper advice : advices) builder = builder.visit(advice);
                        return builder;
                    });
        }
        agent.installOn(inst);
    }

    /** The patch class as ByteBuddy Advice: its loader annotations are read as the Advice ones. */
    private static Advice advice(Class<?> patchClass, ClassLoader loader) throws IOException {
        String name = patchClass.getName();
        byte[] bytes;
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
        }
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(OpenedClassReader.ASM_API, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String mName, String desc, String sig, String[] ex) {
                return new MethodVisitor(api, super.visitMethod(access, mName, desc, sig, ex)) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String d, boolean visible) {
                        AnnotationVisitor av = super.visitAnnotation(ADVICE.getOrDefault(d, d), visible);
                        if (!d.equals(Type.getDescriptor(Patch.OnEnter.class))) return av;
                        // skipOn = true: skip the target when the advice returns true
                        return new AnnotationVisitor(api, av) {
                            @Override
                            public void visit(String attribute, Object value) {
                                if ("skipOn".equals(attribute)) {
                                    if (Boolean.TRUE.equals(value)) {
                                        super.visit(attribute, Type.getType(Advice.OnNonDefaultValue.class));
                                    }
                                } else {
                                    super.visit(attribute, value);
                                }
                            }
                        };
                    }

                    @Override
                    public AnnotationVisitor visitParameterAnnotation(int parameter, String d, boolean visible) {
                        return super.visitParameterAnnotation(parameter, ADVICE.getOrDefault(d, d), visible);
                    }
                };
            }
        }, 0);
        ClassFileLocator locator = new ClassFileLocator.Compound(
                ClassFileLocator.Simple.of(name, writer.toByteArray()), ClassFileLocator.ForClassLoader.of(loader));
        return Advice.to(TypePool.Default.of(locator).describe(name).resolve(), locator);
    }

    /** The names of the classes in a package, from class folders and jars on the class path. */
    private static List<String> classesIn(ClassLoader loader, String pkg) throws IOException {
        String path = pkg.replace('.', '/');
        List<String> names = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources(path);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    jar.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith(path + "/") && n.endsWith(".class"))
                            .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
                }
            } else {
                Path root;
                try {
                    root = Path.of(url.toURI());
                } catch (java.net.URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
                        String rel = root.relativize(f).toString().replace(java.io.File.separatorChar, '/');
                        names.add(pkg + "." + rel.substring(0, rel.length() - 6).replace('/', '.'));
                    });
                }
            }
        }
        return names;
    }
}
