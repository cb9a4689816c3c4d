#!/usr/bin/env python3
"""Build step (generate-sources): puts the AARs that Maven copied to target/aar and target/aar-test on the
class path, links their resources and src/main/res with Debian's aapt2 into target/resources.ap_, keeping
the ids of the committed R classes, and writes the other libraries' R classes to target/generated-sources/r.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
RES = os.path.join(T, 'res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
COMMITTED = {'com.alrora.bridge': 'src/main/java/com/alrora/bridge/R.java',
             'androidx.cardview': 'src/main/java/androidx/cardview/R.java'}


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit('resources.py: %s failed\n%s%s' % (cmd[0:2], r.stdout, r.stderr))


def unpack(aar_dir, classes_dir):
    """Unzips each AAR and its jars into classes_dir; returns the unpacked folders."""
    out = []
    for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
        dest = os.path.join(T, 'aar-x', os.path.basename(aar)[:-4])
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
        out.append(dest)
    return out


def patch_res(res):
    """aapt2 of API 29 knows neither android:lStar nor resource folders for API 30 and newer."""
    for d in glob.glob(os.path.join(res, '*-v3[0-9]*')):
        shutil.rmtree(d)
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        fixed = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if fixed != text:
            open(f, 'w', encoding='utf-8').write(fixed)


def committed_ids(path):
    """(type, field) -> id of the plain int fields of a committed R.java."""
    ids, kind = {}, None
    for line in open(os.path.join(ROOT, path), encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def read_symbols(path):
    """R.txt lines 'int type name value' / 'int[] styleable name { ... }' -> {(type, name): (java type, value)}."""
    syms = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def link(flats, extra):
    run('aapt2', 'link', '-I', FRAMEWORK, '--manifest', MANIFEST, '--auto-add-overlay',
        *[a for f in flats for a in ('-R', f)], '-o', os.path.join(T, 'resources.ap_'), *extra)


def main():
    libs = unpack(os.path.join(T, 'aar'), os.path.join(T, 'classes'))
    unpack(os.path.join(T, 'aar-test'), os.path.join(T, 'test-classes'))
    os.makedirs(RES, exist_ok=True)
    flats = []
    for lib in libs + [os.path.join(ROOT, 'src/main')]:
        res = os.path.join(lib, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        if lib in libs:
            patch_res(res)
        flat = os.path.join(RES, os.path.basename(lib) + '.flata')
        run('aapt2', 'compile', '--dir', res, '-o', flat)
        flats.append(flat)

    # First link: the real names of the resources, then pin the committed ids to them.
    emitted = os.path.join(RES, 'emitted-ids.txt')
    link(flats, ['--emit-ids', emitted])
    names = {}
    for line in open(emitted, encoding='utf-8'):
        full = line.split(' = ')[0]
        kind, name = full.split(':', 1)[1].split('/', 1)
        names[(kind, re.sub(r'[.\-]', '_', name))] = full
    wanted = {}
    for path in COMMITTED.values():
        wanted.update(committed_ids(path))
    stable = os.path.join(RES, 'stable-ids.txt')
    with open(stable, 'w', encoding='utf-8') as f:
        for key, value in sorted(wanted.items()):
            if key in names:
                f.write('%s = 0x%08x\n' % (names[key], value))
    symbols_txt = os.path.join(RES, 'R.txt')
    link(flats, ['--stable-ids', stable, '--output-text-symbols', symbols_txt])
    symbols = read_symbols(symbols_txt)

    drift = ['%s/%s' % k for k, v in wanted.items() if k in symbols and int(symbols[k][1], 16) != v]
    if drift:
        sys.exit('resources.py: ids differ from the committed R classes: ' + ', '.join(sorted(drift)))

    # Library R classes: each library's own symbols with the values of this link.
    out_root = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(out_root, ignore_errors=True)
    for lib in libs:
        r_txt = os.path.join(lib, 'R.txt')
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml')).read()).group(1)
        if package in COMMITTED:
            continue
        kinds = {}
        for key in read_symbols(r_txt):
            if key in symbols:
                java_type, value = symbols[key]
                kinds.setdefault(key[0], []).append('        public static %s %s = %s;' % (java_type, key[1], value))
        body = ''.join('    public static final class %s {\n%s\n    }\n' % (k, '\n'.join(v)) for k, v in sorted(kinds.items()))
        folder = os.path.join(out_root, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


main()
