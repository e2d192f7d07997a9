#!/usr/bin/env python3
"""Does for the Maven build what the Android Gradle plugin would: unpacks the AARs that Maven
copied (their classes into target/classes, test ones into target/test-classes), runs Debian's aapt
over the app's, Capacitor's and every AAR's res to make the R classes and target/resources.ap_,
and merges all assets into target/assets for Robolectric."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
CAP = "node_modules/@capacitor/android/capacitor/src/main"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, classes):
    out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return out


def patch_values(res):
    # aapt v1 takes neither <id name=".."/> nor the API 31 attribute android:lStar.
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = fixed.replace('<attr name="android:lStar"/>', "")
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def main():
    for d in ("aar", "assets", "generated-sources/r"):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
        os.makedirs(os.path.join(T, d))
    res_dirs, packages = ["src/main/res", CAP + "/res"], ["com.getcapacitor.android"]
    for folder, classes in (("aars", "classes"), ("test-aars", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, folder, "*.aar"))):
            out = unpack(aar, os.path.join(T, classes))
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
            if os.path.isdir(os.path.join(out, "res")):
                patch_values(os.path.join(out, "res"))
                res_dirs.append(os.path.join(out, "res"))
            if os.path.isdir(os.path.join(out, "assets")):
                shutil.copytree(os.path.join(out, "assets"), os.path.join(T, "assets"), dirs_exist_ok=True)
    for assets in (CAP + "/assets", "src/main/assets"):
        shutil.copytree(assets, os.path.join(T, "assets"), dirs_exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-A", os.path.join(T, "assets"), "-I", FRAMEWORK, "-J", os.path.join(T, "generated-sources/r"),
           "-F", os.path.join(T, "resources.ap_"), "--extra-packages", ":".join(sorted(set(packages)))]
    for res in res_dirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    main()
