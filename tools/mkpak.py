#!/usr/bin/env python3
"""mkpak.py SRC OUT: each folder SRC/<name>.pak/ becomes OUT/<name>.pak.

Pack layout (read by ResourceLoader): big-endian int entry count, then per entry the name
"/" + path relative to the folder as Java writeUTF (u16 length + UTF-8), a big-endian int
length and the bytes. Scripts (*.s) get CR LF line ends, since the game cuts lines at CR.
"""
import os
import struct
import sys


def pack(folder, out):
    files = []
    for root, _, names in os.walk(folder):
        for n in names:
            p = os.path.join(root, n)
            files.append((os.path.relpath(p, folder).replace(os.sep, '/'), p))
    files.sort()
    with open(out, 'wb') as f:
        f.write(struct.pack('>i', len(files)))
        for rel, p in files:
            data = open(p, 'rb').read()
            if rel.endswith('.s'):
                data = data.replace(b'\r\n', b'\n').replace(b'\n', b'\r\n')
            name = ('/' + rel).encode('utf-8')
            f.write(struct.pack('>H', len(name)) + name + struct.pack('>i', len(data)) + data)


def main(src, dst):
    os.makedirs(dst, exist_ok=True)
    for d in sorted(os.listdir(src)):
        if d.endswith('.pak') and os.path.isdir(os.path.join(src, d)):
            pack(os.path.join(src, d), os.path.join(dst, d))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
