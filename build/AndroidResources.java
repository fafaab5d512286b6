// Build step, JDK only, run by the pom in generate-sources:
//   java build/AndroidResources.java <project dir> <framework-res.apk>
// Unpacks the AARs that Maven copied to target/aar (classes into target/classes, test-only ones into
// target/test-classes), rewrites each library's res/ into a form that Debian's aapt (aapt1) reads,
// runs aapt once over the app's and the libraries' res with the assets, writes an R class for each
// library package from the app's symbol table, and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
  static final String ANDROID = "http://schemas.android.com/apk/res/android";
  static final String AAPT = "http://schemas.android.com/aapt";
  /**
   * Attr names with IDs starting 0x0101 from the framework apk; main fills it before any library
   * res is rewritten.
   */
  static Set<String> frameworkAttrs = new HashSet<>();
  /**
   * Never reset, so each extracted inline file name is unique across all libraries of one run.
   */
  static int inline = 0;

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
    String frameworkRes = args[1];
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path unpacked = target.resolve("aar/unpacked");
    Set<String> mainAars = new HashSet<>();
    for (Path p : list(target.resolve("aar/main"))) mainAars.add(p.getFileName().toString());
    // A line like "spec resource 0x0101... android:attr/name" yields one name; run throws on a
    // non-zero exit, stopping the build here.
    for (String line : run(false, "aapt", "dump", "resources", frameworkRes).split("\n")) {
      Matcher m = Pattern.compile("spec resource 0x0101\\w+ android:attr/(\\w+)").matcher(line);
      if (m.find()) frameworkAttrs.add(m.group(1));
    }

    // The app's res is the first -S dir; each main library's rewritten res follows in sorted AAR
    // order.
    List<String> resArgs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
    Map<String, Path> libSymbols = new TreeMap<>();
    // Every AAR in aar/test is unpacked, but only those whose file name is also in aar/main feed
    // target/classes, the aapt run and the R classes.
    for (Path aar : list(target.resolve("aar/test"))) {
      String name = aar.getFileName().toString();
      Path dir = unpacked.resolve(name.substring(0, name.length() - 4));
      boolean main = mainAars.contains(name);
      // The .done marker is written last, so a failed unpack or rewrite is redone on the next
      // build, while a finished one is skipped even if a same-named AAR changes.
      if (!Files.exists(dir.resolve(".done"))) {
        unzip(aar, dir);
        Path jarOut = main ? classes : testClasses;
        // A later jar's file replaces an earlier one at the same path.
        if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), jarOut);
        for (Path jar : list(dir.resolve("libs"))) if (jar.toString().endsWith(".jar")) unzip(jar, jarOut);
        if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"), dir.resolve("res-aapt"));
        Files.writeString(dir.resolve(".done"), "");
      }
      if (!main) continue;
      if (Files.isDirectory(dir.resolve("res-aapt"))) resArgs.addAll(List.of("-S", dir.resolve("res-aapt").toString()));
      Path rtxt = dir.resolve("R.txt");
      // An absent or empty R.txt means no R class for that library; a present one needs
      // AndroidManifest.xml beside it, or readString throws.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
        Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        // If two AARs name one package, merge keeps the first in sorted order.
        if (m.find() && !m.group(1).equals("com.zenvavan.scantoweb") && !m.group(1).equals("androidx.recyclerview"))
          libSymbols.merge(m.group(1), rtxt, (x, y) -> x);
      }
    }

    Path rDir = target.resolve("generated-sources/r"), symbols = target.resolve("aapt-symbols");
    Files.createDirectories(rDir);
    Files.createDirectories(symbols);
    // -f overwrites old output, -m places R.java under package dirs in -J, and -F writes the
    // resource package that the test config points Robolectric at.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes, "-J", rDir.toString(),
        "-F", target.resolve("resources.ap_").toString()));
    cmd.addAll(resArgs);
    if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
    cmd.addAll(List.of("--output-text-symbols", symbols.toString()));
    run(true, cmd.toArray(new String[0]));

    Map<String, String> values = new HashMap<>();
    // R.txt lines read "type class name value" and are keyed here as "class name"; the split limit
    // of four keeps an int[] value such as "{ 0x7f010000, 0x7f010001 }" whole.
    for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
    }
    for (Map.Entry<String, Path> lib : libSymbols.entrySet()) writeR(lib.getKey(), lib.getValue(), values, rDir);

    Path config = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
        + "android_custom_package=com.zenvavan.scantoweb\n");
  }

  /** A library R with only that library's symbols, valued as in the final table (0 where it lacks one). */
  static void writeR(String pkg, Path rtxt, Map<String, String> values, Path rDir) throws IOException {
    // Keyed by resource class, so each nested class such as string or id is written once, in name
    // order.
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      String[] f = line.split(" ", 4);
      if (f.length < 4) continue;
      String v = values.get(f[1] + " " + f[2]);
      // A symbol missing from the final table becomes 0, or an empty array for int[], so the class
      // still compiles.
      if (v == null) v = f[0].equals("int[]") ? "{ }" : "0";
      types.computeIfAbsent(f[1], t -> new StringBuilder())
          .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(v).append(";\n");
    }
    StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    types.forEach((t, body) -> java.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
    Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, java.append("}\n"));
  }

  /** Copies a library's res/ and rewrites what aapt1 rejects. */
  static void rewriteRes(Path res, Path out) throws Exception {
    // Macros from all XML files are gathered first, so a reference resolves whichever file defines
    // it; a repeated name keeps the last value read.
    Map<String, String> macros = new HashMap<>();
    Pattern macro = Pattern.compile("<macro name=\"(\\w+)\">([^<]*)</macro>");
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    for (Path f : files) {
      if (!f.toString().endsWith(".xml")) continue;
      Matcher m = macro.matcher(Files.readString(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    for (Path f : files) {
      String folder = f.getParent().getFileName().toString();
      Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
      // Files in a folder with an API qualifier above 29, e.g. values-v31, are left out;
      // drawable-v21 or values-v29 are kept.
      if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
      Path dest = out.resolve(res.relativize(f));
      Files.createDirectories(dest.getParent());
      if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
      String x = Files.readString(f);
      x = macro.matcher(x).replaceAll("");
      // Up to ten rounds, so that a macro whose value names another macro resolves; an unknown
      // name stays as written.
      for (int i = 0; i < 10 && x.contains("@macro/"); i++) {
        Matcher m = Pattern.compile("@macro/(\\w+)").matcher(x);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        x = sb.toString();
      }
      // For each android: attr the framework lacks, e.g. android:fooBar, its declaration becomes a
      // float attr android_fooBar, and style items and XML attributes that use it are removed.
      for (String attr : unknownAttrs(x)) {
        x = x.replaceAll("<attr name=\"android:" + attr + "\"[^>]*/>", "<attr name=\"android_" + attr + "\" format=\"float\"/>")
            .replaceAll("<item name=\"android:" + attr + "\">[^<]*</item>", "")
            .replaceAll("\\sandroid:" + attr + "=\"[^\"]*\"", "");
      }
      if (folder.startsWith("values")) {
        // e.g. <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
        // name="w">50%</item>; <id name="x"/> becomes the equivalent item element.
        x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        x = styleables(x);
      } else {
        // Turns every "@id/ reference into "@+id/, so an ID used in this file but declared nowhere
        // is created instead of left unresolved.
        x = x.replace("\"@id/", "\"@+id/");
        if (x.contains(AAPT)) x = extractInline(x, out, f.getFileName().toString().replace(".xml", ""));
      }
      Files.writeString(dest, x);
    }
  }

  static Set<String> unknownAttrs(String x) {
    Set<String> found = new HashSet<>();
    Matcher m = Pattern.compile("android:(\\w+)").matcher(x);
    while (m.find()) if (!frameworkAttrs.contains(m.group(1)) && Character.isLowerCase(m.group(1).charAt(0))) found.add(m.group(1));
    // If the framework dump matched no attrs, nothing is reported, so no android: attribute is
    // stripped.
    return frameworkAttrs.isEmpty() ? Set.of() : found;
  }

  /** In each declare-styleable: duplicate attrs dropped, format= dropped from android: attrs. */
  static String styleables(String x) {
    Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(x);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String block = m.group();
      Set<String> seen = new HashSet<>();
      // The match ends at "/>" or at the first </attr> after enum or flag children.
      Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(block);
      StringBuffer b = new StringBuffer();
      while (a.find()) {
        String attr = a.group();
        // seen is per block, so two <attr name="color"/> in one styleable leave one, while the
        // same attr in two styleables stays in both.
        if (!seen.add(a.group(1))) attr = "";
        else if (a.group(1).startsWith("android:")) attr = attr.replaceAll("\\sformat=\"[^\"]*\"", "");
        a.appendReplacement(b, Matcher.quoteReplacement(attr));
      }
      a.appendTail(b);
      m.appendReplacement(sb, Matcher.quoteReplacement(b.toString()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Each inline aapt:attr resource goes to a file of its own, referenced from its parent. */
  static String extractInline(String x, Path out, String baseName) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required for getElementsByTagNameNS and getLocalName below.
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(x.getBytes(StandardCharsets.UTF_8)));
    // The NodeList is live: removing an aapt:attr shrinks it, so the loop ends once none remain.
    NodeList list = doc.getElementsByTagNameNS(AAPT, "attr");
    while (list.getLength() > 0) {
      // The last match in document order has no aapt:attr inside it, so nested inline resources
      // are extracted innermost first.
      Element attr = (Element) list.item(list.getLength() - 1);
      Element inner = null;
      for (Node n = attr.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) inner = (Element) n;
      String tag = inner.getLocalName();
      // e.g. objectAnimator goes to animator/, accelerateInterpolator to interpolator/, gradient
      // to color/, and vector or anything else to drawable/.
      String type = tag.equals("objectAnimator") || tag.equals("set") || tag.equals("animator") || tag.equals("propertyValuesHolder")
          ? "animator" : tag.endsWith("Interpolator") ? "interpolator" : tag.equals("gradient") ? "color" : "drawable";
      // e.g. the fourth extraction of the run, taken from avd_tick.xml, is named avd_tick_inline3.
      String name = baseName + "_inline" + (inline++);
      Document child = dbf.newDocumentBuilder().newDocument();
      Element copy = (Element) child.importNode(inner, true);
      copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID);
      child.appendChild(copy);
      Path file = out.resolve(type).resolve(name + ".xml");
      Files.createDirectories(file.getParent());
      Files.writeString(file, serialize(child));
      Element parent = (Element) attr.getParentNode();
      String attrName = attr.getAttribute("name");
      // e.g. aapt:attr name="android:drawable" sets android:drawable="@drawable/avd_tick_inline3"
      // in the android namespace; other names get no namespace.
      parent.setAttributeNS(attrName.startsWith("android:") ? ANDROID : null, attrName, "@" + type + "/" + name);
      parent.removeChild(attr);
    }
    return serialize(doc);
  }

  static String serialize(Document doc) throws Exception {
    StringWriter w = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  /**
   * A missing directory gives an empty list, so absent aar/main, aar/test or libs dirs need no
   * check.
   */
  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // Signatures, manifests and module descriptors are not copied into the merged class trees.
        if (e.isDirectory() || n.startsWith("META-INF/") || n.endsWith("module-info.class")) continue;
        Path p = dest.resolve(n).normalize();
        Files.createDirectories(p.getParent());
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static String run(boolean echo, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Output is read fully before waitFor, so a process that fills its pipe cannot block on it.
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd).substring(0, 40) + " failed:\n" + output);
    if (echo && !output.isBlank()) System.out.print(output);
    return output;
  }
}
