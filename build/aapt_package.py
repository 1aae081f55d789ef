#!/usr/bin/env python3
"""Packages src/main/res, the manifest and the assets into target/calvobex.apk with Debian's aapt.

The committed com/calvobex/main/R.java is the resource class of the original build, so every resource
must keep the id it gives. aapt keeps given ids only through public.xml: this script copies the
resources to target/res, declares every R.id there (ids.xml) and writes public.xml entries for every
R.id and for each other resource that src/main/res holds.
Usage: python3 build/aapt_package.py <framework-res.apk> [<build directory>]
"""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

RJAVA = 'src/main/java/com/calvobex/main/R.java'
RES = 'src/main/res'
OUT, APK = 'target/res', 'target/calvobex.apk'
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'integer': 'integer',
	'bool': 'bool', 'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'plurals': 'plurals',
	'drawable': 'drawable', 'attr': 'attr'}


def r_values():
	values, kind = {}, None
	for line in open(RJAVA, encoding='utf-8'):
		m = re.search(r'static final class (\w+)', line)
		if m:
			kind = m.group(1)
			continue
		m = re.search(r'static final int (\w+)\s*=\s*(-?\d+);', line)
		if m and kind != 'styleable':
			values.setdefault(kind, {})[m.group(1)] = int(m.group(2))
	return values


def present():
	found = set()
	for folder in os.listdir(OUT):
		kind = folder.split('-')[0]
		for name in os.listdir(os.path.join(OUT, folder)):
			path = os.path.join(OUT, folder, name)
			if kind != 'values':
				found.add((kind, name.split('.')[0]))
				continue
			for el in ET.parse(path).getroot():
				tag = el.tag
				if tag == 'declare-styleable':
					found.update(('attr', a.get('name')) for a in el if a.get('format') or len(a))
				elif tag == 'item' and el.get('type'):
					found.add((el.get('type'), el.get('name')))
				elif tag in VALUE_TAGS:
					found.add((VALUE_TAGS[tag], el.get('name')))
	return found


def main():
	global OUT, APK
	if len(sys.argv) > 2:
		OUT, APK = os.path.join(sys.argv[2], 'res'), os.path.join(sys.argv[2], 'calvobex.apk')
	shutil.rmtree(OUT, ignore_errors=True)
	if os.path.isdir(RES):
		shutil.copytree(RES, OUT)
	os.makedirs(os.path.join(OUT, 'values'), exist_ok=True)
	values = r_values()
	have = present()
	ids = ''.join('\t<item type="id" name="%s"/>\n' % n for n in sorted(values.get('id', {})))
	with open(os.path.join(OUT, 'values', 'generated_ids.xml'), 'w', encoding='utf-8') as f:
		f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ids + '</resources>\n')
	have.update(('id', n) for n in values.get('id', {}))
	entries = ''.join('\t<public type="%s" name="%s" id="0x%08x"/>\n' % (k, n, v)
		for k in sorted(values) for n, v in sorted(values[k].items()) if (k, n) in have)
	with open(os.path.join(OUT, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
		f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + entries + '</resources>\n')
	cmd = ['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', OUT, '-I', sys.argv[1], '-F', APK]
	if os.path.isdir('src/main/assets'):
		cmd += ['-A', 'src/main/assets']
	sys.exit(subprocess.call(cmd))


if __name__ == '__main__':
	main()
