#!/usr/bin/env python3
"""Expands aapt2-only <macro> resources (material >= 1.7) for aapt v1: usage aar-res-fix.py RES_DIR"""
import os, re, sys, glob
res = sys.argv[1]
macros = {}
mre = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
    t = open(f, encoding='utf-8').read()
    if '<macro' in t:
        macros.update(dict(mre.findall(t)))
        open(f, 'w', encoding='utf-8').write(mre.sub('', t))
if macros:
    for _ in range(5):  # macros may name other macros
        macros = {k: re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), v) for k, v in macros.items()}
    for f in glob.glob(os.path.join(res, '*', '*.xml')):
        t = open(f, encoding='utf-8').read()
        if '@macro/' in t:
            open(f, 'w', encoding='utf-8').write(re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t))
