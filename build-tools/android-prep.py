#!/usr/bin/env python3
"""Makes the AARs that maven-dependency-plugin copied to target/aars usable by plain Maven + Robolectric.

 - unpacks every AAR's classes.jar and libs/*.jar into target/aar-classes (the pom puts it on kotlinc's and surefire's class paths);
 - rewrites the few aapt2-only constructs in the AARs' res/ that Debian's aapt (v1) rejects;
 - runs aapt once over the app's res/ and every AAR's res/ (overlays), writing R.java for the app package and for
   every AAR package (AAR classes read their own R, e.g. androidx.appcompat.R) and target/resources.ap_;
 - writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'  # Debian package android-framework-res (API 29)
FW_ATTRS = set(re.findall(r'spec resource 0x0101\w{4} android:attr/(\w+)',
                          subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout))


def new_android_attr(m):                           # an android: attr newer than API 29
    return m.group(1) not in FW_ATTRS


def fix_values(s):
    s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)    # aapt2-only <id> tag
    s = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',        # a fraction in <dimen>
               r'<item name="\1" type="dimen" format="fraction">\2</item>', s)

    def attr(m):                                   # no format="" on android: attrs (that would redefine them)
        t = m.group(0)
        return re.sub(r'\s+format="[^"]*"', '', t) if 'name="android:' in t else t
    s = re.sub(r'<attr\b[^>]*>', attr, s)
    # android:X newer than API 29: a styleable gets a local attr android_X instead (same R.styleable field name);
    # a style item setting it is dropped
    s = re.sub(r'(?<=<attr name=")android:(\w+)(?=")', lambda m: 'android_' + m.group(1) + '" format="'
               + 'reference|string|color|dimension|boolean|integer|float|fraction' if new_android_attr(m) else m.group(0), s)
    s = re.sub(r'<item\s+name="android:(\w+)"\s*>[^<]*</item>', lambda m: '' if new_android_attr(m) else m.group(0), s)

    def styleable(m):                              # drop repeated attrs inside one declare-styleable
        seen = set()

        def one(a):
            n = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if n in seen:
                return ''
            seen.add(n)
            return a.group(0)
        return re.sub(r'<attr\b[^>]*/>|<attr\b[^>]*[^/]>.*?</attr>', one, m.group(0), flags=re.S)
    return re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, s, flags=re.S)


def fix_res(res):
    for d in glob.glob(res + '/*-v*'):             # framework-res.apk is API 29: drop res/*-v30 and newer
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    files = [f for f in glob.glob(res + '/*/*.xml')]
    texts = {f: open(f, encoding='utf-8').read() for f in files}
    macros = {}                                    # aapt2-only <macro>: inline them
    for f, s in texts.items():
        for n, v in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', s, flags=re.S):
            macros[n] = v.strip()
    for f, s in texts.items():
        o = s
        if macros:
            s = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', s, flags=re.S)
            for _ in range(5):
                s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], s)
        if '/values' in f:
            s = fix_values(s)
        else:                                      # aapt2 allows @id/x before x is declared
            s = re.sub(r'(?<![\w:+])@id/', '@+id/', s)
            s = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if new_android_attr(m) else m.group(0), s)
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)


for d in (T + '/aar', T + '/aar-classes', T + '/generated-sources/r'):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
res, pkgs = ['-S', 'src/main/res'] + (['-S', 'stubs/src/main/res'] if os.path.isdir('stubs/src/main/res') else []), ['com.zenvenor.common_ui', 'com.allen.library']
for aar in sorted(glob.glob(T + '/aars/*.aar')):
    d = T + '/aar/' + os.path.basename(aar)[:-4]
    zipfile.ZipFile(aar).extractall(d)
    for j in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
        if os.path.exists(j):
            zipfile.ZipFile(j).extractall(T + '/aar-classes')
    if os.path.isdir(d + '/res'):
        fix_res(d + '/res')
        res += ['-S', d + '/res']
    if os.path.exists(d + '/R.txt') and os.path.getsize(d + '/R.txt') > 0:
        pkgs.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1))
os.makedirs(T + '/generated-sources/r')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
       '-I', FRAMEWORK] + res + [
       ] + (['-A', 'src/main/assets'] if os.path.isdir('src/main/assets') else []) + [
       '--extra-packages', ':'.join(pkgs), '-J', T + '/generated-sources/r', '-F', T + '/resources.ap_']
subprocess.run(cmd, check=True)
with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write('android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/%s/resources.ap_\n'
            'android_merged_assets=%s/src/main/assets\n' % (os.getcwd(), os.getcwd(), T, os.getcwd()))
