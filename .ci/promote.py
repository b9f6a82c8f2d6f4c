#!/usr/bin/env python3
"""Build helper: finds the largest set of candidate sources that compiles together.

Candidates: src/main/java, stubs/src/main/java, wip/ (new classes not yet compiling) and the
first-commit folders (002 before 001 for one class name; pieces A.N.java and the files named
in .ci/outside.txt are never candidates). Files with errors are dropped until the rest compiles.
  promote.py            report which files would join and which fail (errors in /tmp/promote-errors-<folder>.txt)
  promote.py --move [PKG ...]  git mv the compiling first-commit and wip/ files into src/main/java
                        (only those whose path contains one of the PKG strings, when given)
  promote.py --only P   print only the errors of files whose path contains P
"""
import os, re, subprocess, sys, glob, tempfile, shutil

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
JAVA_HOME = (glob.glob('/usr/lib/jvm/temurin-25-jdk-*') or [os.environ.get('JAVA_HOME', '')])[0]
JAVAC = os.path.join(JAVA_HOME, 'bin', 'javac')
TAG = os.path.basename(ROOT)
ERRS = '/tmp/promote-errors-%s.txt' % TAG
ROOTS = ['src/main/java', 'stubs/src/main/java', 'wip', '002_dalrivio/src/main/java', '001_dalrivio/src/main/java']


def classpath():
    cp = '/tmp/promote-cp-%s.txt' % TAG
    if not os.path.exists(cp) or os.path.getmtime(cp) < os.path.getmtime('pom.xml'):
        subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp],
                       env=dict(os.environ, JAVA_HOME=JAVA_HOME), check=True, stdout=subprocess.DEVNULL)
    return open(cp).read().strip()


def candidates():
    outside = set()
    if os.path.exists('.ci/outside.txt'):
        outside = {l.split('#')[0].strip() for l in open('.ci/outside.txt') if l.split('#')[0].strip()}
    chosen = {}
    for r in ROOTS:
        for dp, _, fs in os.walk(r):
            for f in fs:
                if not f.endswith('.java') or re.search(r'\.\d+\.java$', f) or f == 'module-info.java':
                    continue
                p = os.path.join(dp, f)
                if p in outside:
                    continue
                rel = os.path.relpath(p, r)
                chosen.setdefault(rel, p)
    return chosen


def compile_set(files, cp, out):
    lst = os.path.join(out, 'files.txt')
    with open(lst, 'w') as fh:
        fh.write('\n'.join(files))
    r = subprocess.run([JAVAC, '-proc:none', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8',
                        '-implicit:none', '-d', out, '-cp', cp, '@' + lst],
                       capture_output=True, text=True)
    bad = {}
    for line in r.stderr.splitlines():
        m = re.match(r'^(\S+\.java):\d+: error:', line)
        if m:
            bad.setdefault(os.path.relpath(m.group(1), ROOT), []).append(line)
    return bad, r.stderr


def main():
    cp = classpath()
    chosen = candidates()
    files = sorted(chosen.values())
    out = tempfile.mkdtemp()
    while True:
        bad, text = compile_set(files, cp, out)
        if not bad:
            break
        files = [f for f in files if f not in bad]
        print('dropped', len(bad), 'left', len(files), file=sys.stderr)
    shutil.rmtree(out, ignore_errors=True)
    # first-round errors are the useful ones: recompile everything once for the report
    _, text = compile_set(sorted(chosen.values()), cp, tempfile.mkdtemp())
    open(ERRS, 'w').write(text)
    good = set(files)
    broken_main = [f for f in chosen.values() if f.startswith(('src/main/java', 'stubs/')) and f not in good]
    joins = [f for f in files if not f.startswith(('src/main/java', 'stubs/'))]
    print('compiling:', len(files), 'of', len(chosen), ' new joiners:', len(joins))
    for f in broken_main:
        print('BROKEN in build:', f)
    if '--list' in sys.argv:
        print('\n'.join(joins))
    if '--only' in sys.argv:
        pat = sys.argv[sys.argv.index('--only') + 1]
        print('\n'.join(l for l in text.splitlines() if pat in l.split(':')[0]))
    if '--move' in sys.argv and not broken_main:
        pats = [a for a in sys.argv[sys.argv.index('--move') + 1:] if not a.startswith('--')]
        joins = [f for f in joins if not pats or any(p in f for p in pats)]
        for f in joins:
            for r in ROOTS[2:]:
                if f.startswith(r + '/'):
                    dest = os.path.join('src/main/java', os.path.relpath(f, r))
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    subprocess.run(['git', 'mv', f, dest], check=True)
        print('moved', len(joins))


main()
