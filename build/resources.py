#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the Android libraries' classes on the class path and
packages the app's resources with Debian's aapt.

- Each AAR in target/aar (compile scope) gives its classes.jar and libs/*.jar to target/classes; those only in
  target/aar-test (Robolectric's androidx.test:monitor and the like) go to target/test-classes.
- Each AAR's res/ is copied to target/aar-res with the AAPT2-only syntax that aapt v1 rejects rewritten.
- aapt packages src/main/res with all of them into target/resources.ap_ and writes the R classes of every
  library package to target/generated-sources/aapt; com/mellevel/app/R.java stays the committed one.
- target/site.p12 holds the stand-in site's key and certificate (also the tests' trust store).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_ALL = sys.argv[1]  # org.robolectric:android-all's jar, from Maven


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jf, zipfile.ZipFile(jf) as j:
                    for e in j.namelist():
                        if e.endswith(".class") and not e.endswith("module-info.class"):
                            j.extract(e, dest)


def fix_values(text):
    # <macro name="m">value</macro> is inlined where @macro/m is used.
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    return text, macros


def copy_res(src, dest, ids, android_refs):
    macros = {}
    texts = {}
    for path in glob.glob(src + "/**/*.xml", recursive=True):
        text = open(path, encoding="utf-8").read()
        if "/values" in path:
            text, m = fix_values(text)
            macros.update(m)
        ids.update(re.findall(r'"@\+id/([^"]+)"', text))
        android_refs.update("color/" + n for n in re.findall(r"@android:color/(\w+)", text))
        android_refs.update("attr/" + n for n in re.findall(r'\?android:(?:attr/)?(\w+)|name="android:(\w+)"', text) for n in n if n)
        texts[path] = text
    shutil.copytree(src, dest)
    for path, text in texts.items():
        for k, v in macros.items():
            text = text.replace(">@macro/" + k + "<", ">" + v + "<").replace('"@macro/' + k + '"', '"' + v + '"')
        open(dest + path[len(src):], "w", encoding="utf-8").write(text)


def aapt(cmd):
    # Prints aapt's errors without its warnings about the two "android" packages and untranslated strings.
    p = subprocess.run(cmd, capture_output=True, text=True)
    for line in (p.stdout + p.stderr).splitlines():
        if "error" in line.lower():
            print(line)
    if p.returncode:
        sys.exit("aapt failed")


def android_extra(used):
    """framework-res.apk is API 29: the attrs and colours of API 30-35 that the libraries use (used, as
    "attr/name" or "color/name") are declared, at their ids in android-all's android.R, in a small second
    "android" package passed to aapt before it."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    known = set(re.findall(r"spec resource 0x[0-9a-f]+ android:((?:attr|color)/\w+)", dump))
    ids = {}
    for t in ("attr", "color"):
        out = subprocess.run(["javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + t], capture_output=True,
                             text=True, check=True).stdout
        ids.update((t + "/" + n, int(v)) for n, v in re.findall(r"int (\w+) = (-?\d+);", out))
    lines = []
    for r in sorted(used - known):
        t, n = r.split("/")
        lines.append('<attr name="%s" format="float"/>' % n if t == "attr" else '<color name="%s">#FF000000</color>' % n)
        lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, n, ids[r]))
    x = T + "/android-extra"
    os.makedirs(x + "/res/values", exist_ok=True)
    open(x + "/AndroidManifest.xml", "w").write('<manifest package="android"/>\n')
    open(x + "/res/values/values.xml", "w").write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")
    aapt(["aapt", "package", "-f", "-x", "-M", x + "/AndroidManifest.xml", "-S", x + "/res",
          "-I", FRAMEWORK, "-F", T + "/android-extra.apk"])


def main():
    for d in ("aar-res", "generated-sources/aapt"):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    main_aars = {os.path.basename(a) for a in glob.glob(T + "/aar/*.aar")}
    for aar in sorted(glob.glob(T + "/aar-test/*.aar")):
        if os.path.basename(aar) not in main_aars:
            unpack_classes(aar, T + "/test-classes")

    ids, android_refs, res_dirs, packages = set(), set(), [], []
    for aar in sorted(glob.glob(T + "/aar/*.aar")):
        unpack_classes(aar, T + "/classes")
        name = os.path.basename(aar)[:-4]
        x = os.path.join(T, "aar-x", name)
        shutil.rmtree(x, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(x)
        if os.path.isdir(x + "/res") and os.listdir(x + "/res"):
            dest = os.path.join(T, "aar-res", name)
            copy_res(x + "/res", dest, ids, android_refs)
            res_dirs.append(dest)
        rtxt = x + "/R.txt"
        if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(re.search(r'package="([^"]+)"', open(x + "/AndroidManifest.xml").read()).group(1))

    for path in glob.glob("src/main/res/**/*.xml", recursive=True):
        ids.update(re.findall(r'"@\+id/([^"]+)"', open(path, encoding="utf-8").read()))
    os.makedirs(T + "/aar-res/_ids/values")
    with open(T + "/aar-res/_ids/values/ids.xml", "w") as f:
        f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")

    android_extra(android_refs)

    gen = T + "/generated-sources/aapt"
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-S", "src/main/res"]
    for d in res_dirs + [T + "/aar-res/_ids"]:
        cmd += ["-S", d]
    cmd += ["-I", T + "/android-extra.apk", "-I", FRAMEWORK, "--extra-packages", ":".join(packages),
            "-F", T + "/resources.ap_", "-J", gen]
    aapt(cmd)
    os.remove(gen + "/com/mellevel/app/R.java")

    if not os.path.exists(T + "/site.p12"):
        subprocess.run(["keytool", "-genkeypair", "-keystore", T + "/site.p12", "-storetype", "PKCS12",
                        "-storepass", "changeit", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=site.example",
                        "-ext", "SAN=dns:site.example,dns:app.example,dns:app-host.example,dns:localhost"],
                       check=True)


if __name__ == "__main__":
    main()
