#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: each resource that res/ holds, with the id the committed R.java gives it.
Run from the project root after adding or removing resources."""
import os, re, sys
import xml.etree.ElementTree as ET

RES = 'src/main/res'
ids = {}
kind = None
for line in open('src/main/java/com/calvirio/lecture/R.java', encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'static final int (\w+)=(0x[0-9a-f]+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

held = set()
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
              'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'style': 'style', 'attr': 'attr'}
for folder in sorted(os.listdir(RES)):
    base = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        if base == 'values':
            if name == 'public.xml':
                continue
            for el in ET.parse(path).getroot():
                if el.tag == 'item' and el.get('type') == 'id':
                    held.add(('id', el.get('name')))
                elif el.tag == 'declare-styleable':
                    for attr in el.iter('attr'):
                        if attr.get('format') or len(attr):
                            held.add(('attr', attr.get('name')))
                elif el.tag in VALUE_TAGS:
                    held.add((VALUE_TAGS[el.tag], el.get('name')))
            continue
        held.add((base, os.path.splitext(name.replace('.9.png', '.png'))[0]))
        if name.endswith('.xml'):
            for m in re.finditer(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                held.add(('id', m.group(1)))

out, missing = [], []
for kind, name in sorted(held, key=lambda k: ids.get((k[0], k[1].replace('.', '_')), 'z')):
    rid = ids.get((kind, name.replace('.', '_')))
    if rid is None:
        missing.append(f'{kind}/{name}')
    else:
        out.append(f'    <public type="{kind}" name="{name}" id="{rid}" />')
if missing:
    sys.exit('not in R.java: ' + ', '.join(missing))
with open(os.path.join(RES, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(out) + '\n</resources>\n')
print(f'public.xml: {len(out)} resources')
