// Build helper, run by android-res.sh: android-all (the jar the app compiles against) also holds the
// platform's hidden methods, which the public SDK leaves out. Where an app class declares a method of
// the same name (MatrixApplication.getUser), javac rejects it as a bad override.
// This copies the named android-all classes, less the named methods, into OUT_DIR for javac only.
// Usage: java -cp asm.jar HiddenApiStrip.java ANDROID_ALL_JAR OUT_DIR class/Name#method ...
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class HiddenApiStrip {
    public static void main(String[] args) throws Exception {
        Map<String, Set<String>> strip = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] p = args[i].split("#");
            strip.computeIfAbsent(p[0], k -> new HashSet<>()).add(p[1]);
        }
        try (ZipFile jar = new ZipFile(args[0])) {
            for (Map.Entry<String, Set<String>> e : strip.entrySet()) {
                ClassReader reader = new ClassReader(jar.getInputStream(jar.getEntry(e.getKey() + ".class")));
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                        return e.getValue().contains(name) ? null : super.visitMethod(access, name, desc, signature, exceptions);
                    }
                }, 0);
                Path out = Paths.get(args[1], e.getKey() + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
