#!/usr/bin/env python3
"""Recursos Android do launcher, chamado pelo Maven (generate-sources).
Descompacta os AARs (classes em target/classes, as de teste em target/test-classes), compila
src/main/res com os res das bibliotecas pelo aapt do Debian contra o framework-res.apk dele,
troca os tipos 0x01 (attr, que o aapt1 sempre põe em 0x01) e 0x02 (anim, fixado em 0x7f02 no
public.xml) para que anim fique em 0x7f01 como no R.java escrito à mão, compila as classes R das
bibliotecas, falha se um id gerado difere do R.java e escreve a configuração do Robolectric."""
import glob, os, re, struct, subprocess, zipfile

T = 'target'
FW = '/usr/share/android-framework-res/framework-res.apk'


def u16(b, o): return struct.unpack_from('<H', b, o)[0]
def u32(b, o): return struct.unpack_from('<I', b, o)[0]


def swap(b, o):  # referência 0x7f01xxxx <-> 0x7f02xxxx
    v = u32(b, o)
    if v >> 16 in (0x7f01, 0x7f02):
        struct.pack_into('<I', b, o, v ^ 0x30000)


def value(b, o):  # Res_value: size, res0, dataType, data; só referências e atributos
    if b[o + 3] in (1, 2):
        swap(b, o + 4)


def arsc(b):
    o = u16(b, 2)
    while o < len(b):
        if u16(b, o) == 0x200:
            package(b, o)
        o += u32(b, o + 4)


def package(b, p):
    ts = p + u32(b, p + 268)  # nomes dos tipos: troca as posições 0 e 1
    b[ts + 28:ts + 36] = b[ts + 32:ts + 36] + b[ts + 28:ts + 32]
    o, end = p + u16(b, p + 2), p + u32(b, p + 4)
    while o < end:
        t = u16(b, o)
        if t in (0x201, 0x202) and b[o + 8] in (1, 2):
            b[o + 8] ^= 3
        if t == 0x201:
            start, offsets = o + u32(b, o + 16), o + u16(b, o + 2)
            for i in range(u32(b, o + 12)):
                e = u32(b, offsets + 4 * i)
                if e == 0xFFFFFFFF:
                    continue
                e += start
                if u16(b, e + 2) & 1:  # mapa: pai, nomes e valores
                    swap(b, e + 8)
                    for k in range(u32(b, e + 12)):
                        m = e + u16(b, e) + 12 * k
                        swap(b, m)
                        value(b, m + 4)
                else:
                    value(b, e + u16(b, e))
        o += u32(b, o + 4)


def xml(b):
    o = u16(b, 2)
    while o < len(b):
        t = u16(b, o)
        if t == 0x180:  # mapa de ids dos atributos
            for w in range(o + 8, o + u32(b, o + 4), 4):
                swap(b, w)
        elif t == 0x102:  # início de elemento: valores dos atributos
            a = o + u16(b, o + 2)
            for k in range(u16(b, a + 12)):
                value(b, a + u16(b, a + 8) + k * u16(b, a + 10) + 12)
        o += u32(b, o + 4)


def ids(text):
    found, cls = {}, ''
    for line in text.splitlines():
        m = re.search(r'class (\w+)', line)
        cls = m.group(1) if m else cls
        m = re.search(r' int (\w+) ?= ?(0x\w+);', line)
        if m:
            found[cls + '.' + m.group(1)] = int(m.group(2), 16)
    return found


res, packages = ['-S', 'src/main/res'], []
for aar in sorted(glob.glob(T + '/aars/*/*.aar')):
    d = T + '/aar/' + os.path.basename(aar)[:-4]
    zipfile.ZipFile(aar).extractall(d)
    test = '/test/' in aar
    if os.path.exists(d + '/classes.jar'):
        zipfile.ZipFile(d + '/classes.jar').extractall(T + ('/test-classes' if test else '/classes'))
    if test or not os.path.isdir(d + '/res'):
        continue
    for f in glob.glob(d + '/res/values*/*.xml'):
        text = open(f, encoding='utf-8').read()
        open(f, 'w', encoding='utf-8').write(text.replace('<id name=', '<item type="id" name='))
    res += ['-S', d + '/res']
    if os.path.getsize(d + '/R.txt'):
        packages.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1))

os.makedirs(T + '/gen', exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                '-I', FW, '-J', T + '/gen', '--extra-packages', ':'.join(packages), '-F', T + '/res.apk'] + res,
               check=True)

with zipfile.ZipFile(T + '/res.apk') as apk, zipfile.ZipFile(T + '/app.apk', 'w') as out:
    for info in apk.infolist():
        b = bytearray(apk.read(info))
        if info.filename == 'resources.arsc':
            arsc(b)
        elif info.filename.endswith('.xml') and b[:2] == b'\x03\x00':
            xml(b)
        out.writestr(info, bytes(b))

sources = []
for f in glob.glob(T + '/gen/**/R.java', recursive=True):
    text = re.sub(r'0x7f0([12])', lambda m: '0x7f0' + '21'[int(m.group(1)) - 1], open(f).read())
    if f.endswith('max/launcher/R.java'):
        generated, written = ids(text), ids(open('src/main/java/max/launcher/R.java').read())
        wrong = [k for k, v in written.items() if generated.get(k, v) != v]
        if wrong:
            raise SystemExit('ids que diferem do R.java: ' + ', '.join(wrong))
    else:
        open(f, 'w').write(text)
        sources.append(f)
subprocess.run(['javac', '-nowarn', '-d', T + '/classes'] + sources, check=True)

os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
    here = os.getcwd()
    f.write(f'android_merged_manifest={here}/src/main/AndroidManifest.xml\n'
            f'android_resource_apk={here}/{T}/app.apk\nandroid_custom_package=max.launcher\n')
