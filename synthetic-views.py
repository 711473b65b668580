#!/usr/bin/env python3
"""Stand-in for the removed kotlinx.android.synthetic (Kotlin Android Extensions):
for every res/layout*/NAME.xml writes Kotlin extension properties, one per android:id,
 package kotlinx.android.synthetic.main.NAME       receivers Activity, androidx Fragment, Dialog, LayoutContainer
 package kotlinx.android.synthetic.main.NAME.view  receiver View
usage: synthetic-views.py RES_DIR APP_PACKAGE OUT_DIR"""
import os, re, sys, glob
import xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
res, pkg, out = sys.argv[1:4]
KW = {'as','break','class','continue','do','else','false','for','fun','if','in','interface','is','null','object','package','return','super','this','throw','true','try','typealias','typeof','val','var','when','while'}
VIEW_PKG = {'View': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view', 'TextureView': 'android.view', 'WebView': 'android.webkit'}
layouts = {}
for f in sorted(glob.glob(os.path.join(res, 'layout*', '*.xml'))):
    name = os.path.basename(f)[:-4]
    ids = layouts.setdefault(name, {})
    for el in ET.parse(f).iter():
        i = el.get(A + 'id', '')
        m = re.match(r'@\+?id/(\w+)$', i)
        if not m:
            continue
        tag = el.get('class') if el.tag == 'view' else el.tag
        if tag in ('include', 'merge', 'fragment', 'requestFocus', 'tag'):
            t = 'android.view.View'
        elif '.' in tag:
            t = tag
        else:
            t = VIEW_PKG.get(tag, 'android.widget') + '.' + tag
        prev = ids.get(m.group(1))
        ids[m.group(1)] = t if prev in (None, t) else 'android.view.View'
for name, ids in layouts.items():
    base = os.path.join(out, 'kotlinx', 'android', 'synthetic', 'main', name)
    os.makedirs(os.path.join(base, 'view'), exist_ok=True)
    p = f'kotlinx.android.synthetic.main.{name}'
    a = ['@file:Suppress("unused", "RemoveRedundantQualifierName")', f'package {p}', '']
    v = list(a); v[1] = f'package {p}.view'
    for n, t in sorted(ids.items()):
        q = f'`{n}`' if n in KW else n
        r = f'{pkg}.R.id.{n}'
        a.append(f'inline val android.app.Activity.{q}: {t} get() = findViewById<{t}>({r})')
        a.append(f'inline val androidx.fragment.app.Fragment.{q}: {t} get() = view!!.findViewById<{t}>({r})')
        a.append(f'inline val android.app.Dialog.{q}: {t} get() = findViewById<{t}>({r})')
        a.append(f'inline val kotlinx.android.extensions.LayoutContainer.{q}: {t} get() = containerView!!.findViewById<{t}>({r})')
        v.append(f'inline val android.view.View.{q}: {t} get() = findViewById<{t}>({r})')
    open(os.path.join(base, 'Synthetic.kt'), 'w').write('\n'.join(a) + '\n')
    open(os.path.join(base, 'view', 'Synthetic.kt'), 'w').write('\n'.join(v) + '\n')
