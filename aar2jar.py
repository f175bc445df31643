import os, re, sys, zipfile, shutil, subprocess, glob
G = 'gen'
def flat(repo):
    deps, best = [], {}
    def vkey(v): return [int(x) if x.isdigit() else 0 for x in re.split(r'[.-]', v)]
    for line in open(f'{G}/deps.txt').read().splitlines()[1:]:
        m = re.search(r'([\w.-]+):([\w.-]+):(\w+):(?:([\w.-]+):)?([^:\s]+):(\w+)', line)
        g, a, t, c, v, _ = m.groups()
        pom = os.path.join(repo, *g.split('.'), a, v, f'{a}-{v}.pom')
        pk = re.search(r'<packaging>(\w+)</packaging>', open(pom).read()) if os.path.exists(pom) else None
        pk = pk.group(1) if pk else 'jar'
        if t == 'jar' and pk == 'aar': t = 'aar'
        elif t == 'jar' and pk == 'pom': t = None      # KMP/Gradle "root" modules carry no classes
        k = (g, a, c)   # one version per module (Maven keeps aar- and jar-typed nodes of a module apart): highest wins, as in Gradle
        if k in best and vkey(best[k][4]) >= vkey(v): continue
        best[k] = (g, a, t, c, v)
    for g, a, t, c, v in best.values():
        if not t: continue
        deps.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                    f'<type>{t}</type>{f"<classifier>{c}</classifier>" if c else ""}'
                    '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    open(f'{G}/flat.xml', 'w').write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        '<groupId>x</groupId><artifactId>flat</artifactId><version>1</version><packaging>pom</packaging><dependencies>\n'
        + '\n'.join(deps) + '\n</dependencies></project>\n')

def merge():
    shutil.rmtree(f'{G}/aars', ignore_errors=True)
    seen, pkgs, resdirs = set(), [], []
    out = zipfile.ZipFile(f'{G}/android-libs.jar', 'w', zipfile.ZIP_DEFLATED)
    def add(zf):
        for n in zf.namelist():
            if n in seen or n.endswith('/') or n.endswith('module-info.class') or re.match(r'META-INF/.*\.(SF|RSA|DSA|EC)$|META-INF/MANIFEST.MF$', n):
                continue
            seen.add(n); out.writestr(n, zf.read(n))
    for f in sorted(glob.glob(f'{G}/libs/*')):
        z = zipfile.ZipFile(f)
        if not f.endswith('.aar'):
            add(z); continue
        name = os.path.basename(f)[:-4]
        d = f'{G}/aars/{name}'; os.makedirs(d)
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                import io; add(zipfile.ZipFile(io.BytesIO(z.read(n))))
            elif n.startswith('res/') and not n.endswith('/') or n in ('AndroidManifest.xml', 'R.txt'):
                z.extract(n, d)
        pkg = re.search(r'package="([\w.]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1)
        if pkg not in pkgs and os.path.exists(f'{d}/R.txt') and os.path.getsize(f'{d}/R.txt') > 0: pkgs.append(pkg)   # an R class only where the AAR has resources
        if os.path.isdir(f'{d}/res'): resdirs.append(f'{d}/res')
    out.close()
    # aapt v1 + API 29 framework-res know no attributes newer than Android 10: drop references to them
    for rd in resdirs:
        for x in glob.glob(f'{rd}/values*/*.xml'):
            s = open(x).read(); t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)
            t = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', t)
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)  # aapt2-only tag
            if t != s: open(x, 'w').write(t)
    pkgs += ['org.devio.rn.splashscreen', 'cn.reactnative.modules.update']   # React Native libraries that read their R
    shutil.rmtree(f'{G}/r-src', ignore_errors=True); os.makedirs(f'{G}/r-src'); os.makedirs(f'{G}/test-config/com/android/tools', exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', 'src/main/AndroidManifest.xml',
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', f'{G}/r-src', '-F', f'{G}/test-config/resources.ap_',
           '--extra-packages', ':'.join(pkgs)]
    for rd in ['src/main/res'] + extra_res() + resdirs: cmd += ['-S', rd]
    subprocess.run(cmd, check=True)
    root = os.path.abspath('.')
    open(f'{G}/test-config/com/android/tools/test_config.properties', 'w').write(
        f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
        f'android_resource_apk={root}/{G}/test-config/resources.ap_\n')
    print(len(glob.glob(f'{G}/libs/*')), 'artifacts,', len(resdirs), 'AAR res dirs,', len(pkgs), 'R packages')

def extra_res():  # res folders of the React Native libraries (prepare-android.sh)
    return sorted(glob.glob(f'{G}/lib-res/*'))

{'flat': lambda: flat(sys.argv[2]), 'merge': merge}[sys.argv[1]]()
