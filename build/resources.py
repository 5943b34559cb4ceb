#!/usr/bin/env python3
"""Build step: packages src/main/res with the AARs' res into the resource APK that Robolectric
loads, with Debian's aapt (v1) against the API 29 framework-res.apk.

- pins every resource that the hand-written R.java files name (and that is defined) to its id;
- rewrites AAR res written for aapt2 into a form aapt v1 reads;
- makes a small "android" package with the public framework resources that android-all has and
  API 29 lacks, each at its real id (a second -I; at run time the real framework answers them);
- writes the R classes of the AAR packages (the app's own R classes are the hand-written ones)
  and com/android/tools/test_config.properties for Robolectric.
Usage: resources.py <basedir> <android-all.jar>
"""
import glob, os, re, shutil, subprocess, sys

base, android_all = sys.argv[1], sys.argv[2]
T = os.path.join(base, 'target')
FW = '/usr/share/android-framework-res/framework-res.apk'
APP_RES = os.path.join(base, 'src/main/res')
MANIFEST = os.path.join(base, 'src/main/AndroidManifest.xml')
work = os.path.join(T, 'res-build')
shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)


def run(*cmd, **kw):
    return subprocess.run(cmd, check=True, capture_output=True, text=True, **kw).stdout


def read(p):
    with open(p, encoding='utf-8') as f:
        return f.read()


def write(p, s):
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'w', encoding='utf-8') as f:
        f.write(s)


TYPES = {'anim', 'animator', 'array', 'attr', 'bool', 'color', 'dimen', 'drawable', 'font', 'fraction', 'id', 'integer',
         'interpolator', 'layout', 'menu', 'mipmap', 'plurals', 'raw', 'string', 'style', 'transition', 'xml'}


def defined(res_dirs):
    """(type, name) of every resource defined in the given res folders."""
    out = set()
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, '*', '*')):
            folder = os.path.basename(os.path.dirname(f)).split('-')[0]
            if folder != 'values':
                out.add((folder, os.path.splitext(os.path.basename(f))[0].split('.')[0]))
                continue
            for m in re.finditer(r'<(\w[\w-]*)\s+(?:[^>]*?\s)?name="([^"]+)"([^>]*)>', read(f)):
                tag, name, rest = m.groups()
                t = re.search(r'type="(\w+)"', m.group(0))
                tag = t.group(1) if tag == 'item' and t else tag
                tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                out.add((tag, name))
            for m in re.finditer(r'@\+id/([\w.]+)', read(f)):
                out.add(('id', m.group(1)))
        for f in glob.glob(os.path.join(d, '*', '*.xml')):
            for m in re.finditer(r'@\+id/([\w.]+)', read(f)):
                out.add(('id', m.group(1)))
    return {(t, n) for t, n in out if t in TYPES}


def dedupe_attrs(styleable):
    seen = set()

    def one(m):
        if m.group(1) in seen:
            return ''
        seen.add(m.group(1))
        return m.group(0)
    return re.sub(r'<attr\s+name="([^"]+)"\s*/>', one, styleable)


# 1. AAR res, rewritten for aapt v1
aars = []
for a in sorted(glob.glob(os.path.join(T, 'aar', '*'))):
    res = os.path.join(a, 'res')
    # support-compat 28 is here for its classes only: its res clash with androidx.core's
    if not os.path.isdir(res) or not os.listdir(res) or re.match(r'(monitor|support-compat)-', os.path.basename(a)):
        continue
    dst = os.path.join(work, 'aar', os.path.basename(a))
    shutil.copytree(res, dst, ignore=lambda d, names: ['navigation'] if d == res else [])
    pkg = re.search(r'package="([^"]+)"', read(os.path.join(a, 'AndroidManifest.xml'))).group(1)
    rtxt = os.path.join(a, 'R.txt')
    rtxt = read(rtxt) if os.path.exists(rtxt) else ''
    macros = {}
    for f in glob.glob(os.path.join(dst, 'values*', '*.xml')):
        s = read(f)
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', s):
            macros[m.group(1)] = m.group(2).strip()
    for f in glob.glob(os.path.join(dst, '*', '*.xml')):
        s = read(f)
        s0 = s
        s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
        for _ in range(3):
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), s)
        s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
        s = re.sub(r'<declare-styleable.*?</declare-styleable>', lambda m: dedupe_attrs(m.group(0)), s, flags=re.S)
        if s != s0:
            write(f, s)
    have = set(re.findall(r'type="id" name="([^"]+)"', ''.join(read(f) for f in glob.glob(os.path.join(dst, 'values*', '*.xml')))))
    ids = sorted(set(re.findall(r'^int id (\w+) ', rtxt, re.M)) - have)
    if ids:
        write(os.path.join(dst, 'values', 'zz_ids.xml'),
              '<resources>\n' + ''.join(f'<item type="id" name="{n}"/>\n' for n in ids) + '</resources>\n')
    aars.append((dst, pkg, bool(rtxt.strip())))

# 2. The app's ids, pinned from the hand-written R.java files
pins = {}
for f in glob.glob(os.path.join(base, 'src/main/java/**/R.java'), recursive=True):
    cls = None
    # one declaration may list several names (co.melvetro.api's R: "public static int a = 1, b = 2;")
    for m in re.finditer(r'\bclass (\w+)|\bint\s+(\w+\s*=\s*\d+(?:\s*,\s*\w+\s*=\s*\d+)*)\s*;',
                         re.sub(r'//[^\n]*|/\*.*?\*/', '', read(f), flags=re.S)):
        if m.group(1):
            cls = m.group(1)
        elif cls not in ('styleable',):
            for n, i in re.findall(r'(\w+)\s*=\s*(\d+)', m.group(2)):
                pins[(cls, n)] = int(i)
have = defined([APP_RES] + [d for d, _, _ in aars])
pub = ['<resources>']
for (t, n), i in sorted(pins.items(), key=lambda x: x[1]):
    if t == 'id':
        pub.append(f'<item type="id" name="{n}"/>')
    elif (t, n) not in have:
        continue
    pub.append(f'<public type="{t}" name="{n}" id="0x{i:08x}"/>')
# aapt v1 wants attr as the first type; the app's attr is type 4, so every type gets a pinned
# type id (the library-only ones in the order the app's ids leave free), and type 1 stays empty
ORDER = ['animator', 'bool', 'font', 'integer', 'interpolator', 'plurals', 'transition']
used = {i >> 16 & 0xff for i in pins.values()}
tid = {t: i >> 16 & 0xff for (t, _), i in pins.items()}
slots = [t for t in range(2, 0x30) if t not in used]
emitted = set(re.findall(r'<public type="(\w+)"', '\n'.join(pub)))
for t in sorted({t for t, _ in have} - emitted, key=lambda t: (t not in ORDER, ORDER.index(t) if t in ORDER else t)):
    i = tid[t] if t in tid else slots.pop(0)
    e = max([j & 0xffff for (t2, _), j in pins.items() if t2 == t], default=-1) + 1
    n = min(n for t2, n in have if t2 == t and (t, n) not in pins)
    pub.append(f'<public type="{t}" name="{n}" id="0x7f{i:02x}{e:04x}"/>')
write(os.path.join(work, 'pinned', 'values', 'public.xml'), '\n'.join(pub + ['</resources>\n']))

# 3. The framework resources API 29 lacks, at their real ids
fw = {f'{t}/{n}' for t, n in re.findall(r'spec resource 0x\w+ android:\^?(\w+?)(?:-private)?/([\w.]+):', run('aapt', 'dump', 'resources', FW))}
extra = ['<resources>']
kinds = {'attr': '<attr name="{n}" format="reference|color|boolean|integer|float|dimension|enum|flags"/>',
         'color': '<color name="{n}">#ff000000</color>', 'dimen': '<dimen name="{n}">0dp</dimen>',
         'string': '<string name="{n}"></string>', 'style': '<style name="{n}"/>', 'id': '<item type="id" name="{n}"/>',
         'integer': '<integer name="{n}">0</integer>', 'bool': '<bool name="{n}">false</bool>',
         'drawable': '<drawable name="{n}">#00000000</drawable>'}
for t in kinds:
    out = run('javap', '-cp', android_all, '-constants', f'android.R${t}')
    for n, i in re.findall(r'public static final int (\w+) = (-?\d+);', out):
        n2 = n.replace('_', '.') if t == 'style' else n
        if f'{t}/{n2}' in fw or f'{t}/{n}' in fw:
            continue
        extra.append(kinds[t].replace('{n}', n2))
        extra.append(f'<public type="{t}" name="{n2}" id="0x{int(i) & 0xffffffff:08x}"/>')
write(os.path.join(work, 'android', 'res', 'values', 'public.xml'), '\n'.join(extra + ['</resources>\n']))
write(os.path.join(work, 'android', 'AndroidManifest.xml'), '<manifest package="android"/>\n')
extra_apk = os.path.join(work, 'android-extra.apk')
run('aapt', 'package', '-f', '-x', '-M', os.path.join(work, 'android', 'AndroidManifest.xml'),
    '-S', os.path.join(work, 'android', 'res'), '-I', FW, '-F', extra_apk)

# 4. One aapt run for the app, its pins and the AARs
gen = os.path.join(T, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(T, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST, '-I', FW, '-I', extra_apk,
       '-S', os.path.join(work, 'pinned')]
if os.path.isdir(APP_RES):
    cmd[cmd.index('-S'):cmd.index('-S')] = ['-S', APP_RES]
for d, _, _ in aars:
    cmd += ['-S', d]
assets = os.path.join(base, 'src/main/assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
pkgs = sorted({p for _, p, r in aars if r})
cmd += ['--extra-packages', ':'.join(pkgs), '-m', '-J', gen, '-F', apk]
p = subprocess.run(cmd, capture_output=True, text=True)
if p.returncode:
    sys.exit('aapt failed:\n' + p.stderr[-20000:])
app_pkg = re.search(r'package="([^"]+)"', read(MANIFEST)).group(1)
app_r = os.path.join(gen, *app_pkg.split('.'), 'R.java')
generated = read(app_r)
os.remove(app_r)
# the hand-written R classes stay the source of the app's ids: check that aapt agrees with them
got, cls = {}, None
for line in generated.splitlines():
    m = re.match(r'\s*public static final class (\w+)', line)
    cls = m.group(1) if m else cls
    m = re.match(r'\s*public static final int (\w+)=0x([0-9a-f]+);', line)
    if m:
        got[(cls, m.group(1))] = int(m.group(2), 16)
wrong = [f'{t}.{n}' for k, i in pins.items() if k in got and got[k] != i for t, n in [k]]
if wrong:
    sys.exit('aapt gave other ids than R.java for: ' + ', '.join(wrong[:20]))

# 5. Where Robolectric finds them
cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
write(cfg, f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\nandroid_custom_package={app_pkg}\n')
