#!/usr/bin/env python3
"""Writes ../resources/DataBase/hd.pak from the row files here (run: python3 makepak.py).

Row file <table>.txt: '#' lines are comments (the first names the columns); each row is
'id|n1|...|text1|...', '|'-separated, the numbers first. Rows not listed are zero with empty texts.
Pak: int n; n x {UTF name; int len; bytes}. Table data: int16 count, count x columns x int16
(big-endian, column 0 = the id); table texts: every entry '|'-terminated, row by row, UTF-8.
"""
import os
import struct

# table: (data entry, text entry or None, numeric columns incl. the id, text columns)
TABLES = [
    ('item', '/item.arm', '/item.ars', 7, 2),
    ('character', '/character.spr', '/character.sps', 22, 2),
    ('equ', '/equ.arm', '/equ.ars', 10, 2),
    ('shop', '/shop.arm', '/shop.ars', 2, 1),
    ('shopItem', '/shopItem.arm', None, 4, 0),
    ('task', '/task.arm', '/task.ars', 17, 2),
    ('npc', '/npc.arm', '/npc.ars', 4, 3),
    ('hobj', '/hobj.arm', '/hobj.ars', 10, 1),
    ('skill', '/skill.arm', '/skill.ars', 9, 2),
    ('skillPoint', '/skillPoint.arm', '/skillPoint.ars', 7, 2),
    ('skillLevel', '/skillLevel.arm', '/skillLevel.ars', 5, 1),
]

here = os.path.dirname(os.path.abspath(__file__))
entries = []
for table, data_name, text_name, cols, texts in TABLES:
    rows = {}
    for line in open(os.path.join(here, table + '.txt'), encoding='utf-8'):
        line = line.rstrip('\r\n')
        if not line.strip() or line.startswith('#'):
            continue
        f = line.split('|')
        f += [''] * (cols + texts - len(f))
        if len(f) != cols + texts:
            raise SystemExit('%s: wrong field count: %s' % (table, line))
        nums = [int(x) for x in f[:cols]]
        if [x for x in nums if not -32768 <= x <= 32767]:
            raise SystemExit('%s: number out of int16 range: %s' % (table, line))
        rows[nums[0]] = (nums, f[cols:])
    count = max(rows) + 1
    data = struct.pack('>h', count)
    text = ''
    for r in range(count):
        nums, strs = rows.get(r, ([r] + [0] * (cols - 1), [''] * texts))
        data += struct.pack('>%dh' % cols, *nums)
        text += ''.join(s + '|' for s in strs)
    entries.append((data_name, data))
    if text_name:
        entries.append((text_name, text.encode('utf-8')))

out = struct.pack('>i', len(entries))
for name, body in entries:
    n = name.encode('utf-8')
    out += struct.pack('>H', len(n)) + n + struct.pack('>i', len(body)) + body
target = os.path.join(here, '..', 'resources', 'DataBase', 'hd.pak')
os.makedirs(os.path.dirname(target), exist_ok=True)
open(target, 'wb').write(out)
print('%s: %d entries, %d bytes' % (os.path.normpath(target), len(entries), len(out)))
