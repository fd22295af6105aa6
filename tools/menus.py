#!/usr/bin/env python3
"""Writes src/main/resources/menus.bin from its readable source, src/main/menus/menus.txt.

menus.bin: two big-endian shorts, the header count and the table count (in ints), then the headers
(layout << 24 | end offset of the menu's rows in the table << 8 | menu id), then the table: two ints
a row, (label << 16 | flags) and (description << 16 | action << 8 | param). Labels and descriptions
are bank 3 text ids.
"""
import os, struct

here = os.path.dirname(os.path.abspath(__file__))
source = os.path.join(here, '..', 'src', 'main', 'menus', 'menus.txt')
target = os.path.join(here, '..', 'src', 'main', 'resources', 'menus.bin')

headers, table = [], []
menu = layout = None

def close():
    if menu is not None:
        headers.append(layout << 24 | len(table) << 8 | menu)

for line in open(source, encoding='utf-8'):
    words = line.split('#')[0].split()
    if not words:
        continue
    if words[0] == 'menu':
        close()
        menu, layout = int(words[1]), int(words[3])
    else:
        label, flags, action, param, description = (int(w) for w in words)
        table += [label << 16 | flags, description << 16 | action << 8 | param]
close()

with open(target, 'wb') as out:
    out.write(struct.pack('>hh', len(headers), len(table)))
    out.write(struct.pack('>%di' % len(headers), *headers))
    out.write(struct.pack('>%dI' % len(table), *table))
