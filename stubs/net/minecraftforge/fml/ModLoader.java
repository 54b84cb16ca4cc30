// Stand-in for Forge's mod loader and event bus, written from the mod's calls. It reads the mod id
// from META-INF/mods.toml on the class path, constructs the @Mod class with that id found beside
// it, registers the static @SubscribeEvent methods of its @Mod.EventBusSubscriber classes, and
// hands each posted event to the methods that take its type.
package net.minecraftforge.fml;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private static final List<Method> handlers = new ArrayList<>();

    public static void loadMods() throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        URL descriptor = loader.getResource("META-INF/mods.toml");
        if (descriptor == null)
            throw new IllegalStateException("No META-INF/mods.toml on the class path");
        Path file = Path.of(descriptor.toURI());
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(file));
        if (!modId.find())
            throw new IllegalStateException("No modId in " + file);

        Path root = file.getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path classFile : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(classFile).toString().replace(File.separatorChar, '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
            }
        }
        handlers.clear();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId.group(1)))
                type.getConstructor().newInstance();
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId.group(1)))
                for (Method method : type.getMethods())
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() == 1)
                        handlers.add(method);
        }
    }

    /**
     * Handlers run in the order their classes were found on disk, with none of the priority
     * ordering that Forge's event bus applies.
     */
    public static void post(Object event) {
        for (Method handler : handlers) {
            if (!handler.getParameterTypes()[0].isInstance(event))
                continue;
            try {
                handler.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Handler " + handler.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
