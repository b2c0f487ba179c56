/*
 * Rewrites in place every .class file under the folders given as arguments, so that type names
 * starting with an old support-library prefix in MAP point at the matching androidx package. An
 * anonymous ASM Remapper does the prefix swap, and ClassRemapper applies it to every name in a
 * class while ClassReader copies the class into a ClassWriter.
 */
import java.nio.file.*;
import java.util.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Points the old support-library classes that two AARs still name (slidinguppanel, spectrum) at their
 * androidx places, in the class files under each folder given, as Jetifier would.
 */
public class Jetify {
    static final String[][] MAP = {
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/app/", "androidx/fragment/app/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/v7/app/", "androidx/appcompat/app/"},
        {"android/support/v7/preference/", "androidx/preference/"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // The first matching prefix wins, e.g. android/support/v4/view/ViewCompat becomes
                // androidx/core/view/ViewCompat; names with no match pass through unchanged.
                for (String[] m : MAP) if (name.startsWith(m[0])) return m[1] + name.substring(m[0].length());
                return name;
            }
        };
        for (String dir : args) {
            if (!Files.isDirectory(Paths.get(dir))) continue;
            try (var files = Files.walk(Paths.get(dir))) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    byte[] in = Files.readAllBytes(p);
                    // ISO-8859-1 maps each byte to one char, so this searches the raw bytes; files
                    // without the prefix are skipped and never rewritten.
                    if (!new String(in, "ISO-8859-1").contains("android/support/")) continue;
                    // With flags 0, frames and max sizes are copied as read (remapped) rather than
                    // recomputed, which would need the referenced classes to be loadable.
                    ClassWriter out = new ClassWriter(0);
                    new ClassReader(in).accept(new ClassRemapper(out, remapper), 0);
                    Files.write(p, out.toByteArray());
                }
            }
        }
    }
}
