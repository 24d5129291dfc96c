import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** java AarClasses.java <aarDir> <classesDir> [...]: copies each *.aar's classes.jar (+ libs/*.jar) content into classesDir. */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aarDir = Paths.get(args[i]), dest = Paths.get(args[i + 1]).toAbsolutePath().normalize();
            Files.createDirectories(dest);
            if (!Files.isDirectory(aarDir)) continue;
            int aars = 0, files = 0;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) {
                for (Path aar : ds) {
                    aars++;
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                            String n = e.getName();
                            if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                            ZipInputStream jar = new ZipInputStream(zip.getInputStream(e));
                            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                                String name = c.getName();
                                if (c.isDirectory() || name.equals("META-INF/MANIFEST.MF")
                                        || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                                Path out = dest.resolve(name).normalize();
                                if (!out.startsWith(dest)) throw new IOException("bad entry " + name);
                                Files.createDirectories(out.getParent());
                                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                                files++;
                            }
                        }
                    }
                }
            }
            System.out.println("[AarClasses] " + aars + " aar(s) from " + aarDir + " -> " + files + " files into " + dest);
        }
    }
}
