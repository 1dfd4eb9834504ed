#!/usr/bin/python3
# Part of the Draralin suite stand-in (stubs/draralin): stands for the suite's
# glide_read_constraints.py, which the Glide grid reader loads (from CUSTOM_KNIME_SCRIPTS) and runs
# through $DRARALIN/run:
#   glide_read_constraints.py <grid.zip|grid.grd> <out.txt>
# It lists the receptor constraints of a grid, one "name<TAB>type" line each. The stand-in reads
# them from the grid's job input file (a member ending in ".in" of the grid .zip, or the file
# <prefix>.in beside a .grd), where each constraint is a line "CONSTRAINT <name> <type words>",
# e.g. "CONSTRAINT hb1 H-bond Donor". A grid without constraints gives an empty list.
import os
import sys
import zipfile


def input_texts(grid):
    if zipfile.is_zipfile(grid):
        with zipfile.ZipFile(grid) as z:
            return [z.read(n).decode('utf-8', 'replace') for n in z.namelist() if n.endswith('.in')]
    prefix = os.path.splitext(grid)[0]
    if os.path.isfile(prefix + '.in'):
        with open(prefix + '.in') as f:
            return [f.read()]
    return []


def main(argv):
    if len(argv) != 2:
        sys.stderr.write("usage: glide_read_constraints.py <grid.zip|grid.grd> <out.txt>\n")
        return 2
    grid, out = argv
    if not os.path.isfile(grid):
        sys.stderr.write("glide_read_constraints.py: grid '%s' not found\n" % grid)
        return 1
    cons = []
    for text in input_texts(grid):
        for line in text.splitlines():
            words = line.split()
            if len(words) >= 3 and words[0].upper() == 'CONSTRAINT':
                cons.append((words[1], ' '.join(words[2:])))
    with open(out, 'w') as f:
        for name, kind in cons:
            f.write('%s\t%s\n' % (name, kind))
    print("glide_read_constraints: %d constraint(s) in %s" % (len(cons), grid))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
