import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by pom.xml before compiling: Maven copies the dependencies to target/deps, but puts
 * no AAR on a class path. This unpacks each AAR's classes into target/classes and its res/ for aapt,
 * renames the AndroidX lifecycle, arch-core and exifinterface classes back to the names support
 * library 28 calls, and runs aapt for R.java (argument: the extra R packages) and target/resources.ap_.
 */
public class Aars {
    /**
     * Each pattern is anchored with ^, so only a leading package prefix changes and other names
     * pass through unchanged; for example "androidx/arch/core/util/Function" becomes
     * "android/arch/core/util/Function".
     */
    static final Remapper SUPPORT_NAMES = new Remapper() {
        @Override public String map(String name) {
            return name.replaceFirst("^androidx/lifecycle/", "android/arch/lifecycle/")
                    .replaceFirst("^androidx/arch/core/", "android/arch/core/")
                    .replaceFirst("^androidx/exifinterface/media/", "android/support/media/")
                    .replaceFirst("^androidx/annotation/", "android/support/annotation/");
        }
    };

    public static void main(String[] args) throws Exception {
        // src/main/res is the first -S directory, so it comes ahead of every AAR resource folder
        // added below; args[0] must be given or this line throws.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r", "-F", "target/resources.ap_", "--extra-packages", args[0],
                "-S", "src/main/res"));
        // listFiles gives null when target/deps does not exist, so the sort below then fails.
        File[] deps = new File("target/deps").listFiles();
        // listFiles has no set order, and sorting makes both the -S order and which duplicate
        // class file is written last the same on every run.
        Arrays.sort(deps);
        for (File dep : deps) {
            // Matches dependency file names that begin with androidx.lifecycle., androidx.arch. or
            // androidx.exifinterface.
            boolean rename = dep.getName().matches("androidx\\.(lifecycle|arch|exifinterface)\\..*");
            // A jar outside those groups is not unpacked here.
            if (dep.getName().endsWith(".jar") && rename) {
                unpackClasses(Files.newInputStream(dep.toPath()), rename);
            } else if (dep.getName().endsWith(".aar")) {
                // Each AAR gets its own folder named after its file, so two AARs with the same
                // resource path do not overwrite each other.
                Path res = Paths.get("target/aar", dep.getName());
                try (ZipFile aar = new ZipFile(dep)) {
                    for (ZipEntry entry : java.util.Collections.list(aar.entries())) {
                        String name = entry.getName();
                        // An AAR's inner jars inherit the AAR's own rename flag.
                        if (name.equals("classes.jar") || name.matches("libs/.*\\.jar")) {
                            unpackClasses(aar.getInputStream(entry), rename);
                        } else if (name.startsWith("res/") && !entry.isDirectory()) {
                            Files.createDirectories(res.resolve(name).getParent());
                            // REPLACE_EXISTING lets a second build run over an existing
                            // target/aar.
                            Files.copy(aar.getInputStream(entry), res.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                // An AAR with no res/ entries adds no -S argument.
                if (Files.isDirectory(res.resolve("res"))) {
                    aapt.addAll(Arrays.asList("-S", res.resolve("res").toString()));
                }
            }
        }
        // aapt writes R.java under -J, so that folder has to exist before aapt starts.
        Files.createDirectories(Paths.get("target/generated-sources/r"));
        // inheritIO puts aapt's output in the build log, and a non-zero exit stops the build.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /**
     * Closing the ZipInputStream also closes the stream it was given, including an entry stream
     * from an open AAR.
     */
    static void unpackClasses(InputStream jar, boolean rename) throws Exception {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.getName().endsWith(".class")) continue;
                // readAllBytes stops at the end of the current entry, because ZipInputStream
                // reports end of stream there.
                byte[] bytes = in.readAllBytes();
                String name = entry.getName();
                if (rename) {
                    // With flags 0 the writer recomputes neither frames nor maximums; renaming
                    // leaves the code unchanged, so the values copied from the reader still hold.
                    ClassWriter out = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(out, SUPPORT_NAMES), 0);
                    bytes = out.toByteArray();
                    // The path is renamed along with the class, so
                    // "androidx/lifecycle/Lifecycle.class" is written as
                    // "android/arch/lifecycle/Lifecycle.class".
                    name = SUPPORT_NAMES.map(name.replace(".class", "")) + ".class";
                }
                Path target = Paths.get("target/classes", name);
                Files.createDirectories(target.getParent());
                // Files.write overwrites, so a later dependency's class replaces an earlier one
                // with the same name.
                Files.write(target, bytes);
            }
        }
    }
}
