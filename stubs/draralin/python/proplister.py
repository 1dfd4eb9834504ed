#!/usr/bin/python3
# Part of the Draralin suite stand-in (stubs/draralin): stands for the suite's proplister.py script
# (run by name through $DRARALIN/run). Lists the properties of each structure of a Maestro, SD or
# MOL2 file as delimited text, one line per structure in file order:
#   proplister.py [-a | -p NAME ... | -pfile FILE] [-noheader] [-c] [-d DELIM] [-atom_bond_props]
#                 -o OUT.csv IN
# With -atom_bond_props it also writes OUT_atoms.csv ("Structure", "Atom", atom properties) and
# OUT_bonds.csv ("Structure", bond properties).
import csv
import io
import os
import sys

import draralin_files as df

USAGE = ("usage: proplister.py [-a | -p NAME ... | -pfile FILE] [-noheader] [-c] [-d DELIM] "
         "[-atom_bond_props] -o OUT.csv IN")


def ct_blocks(path):
    if df.file_format(path) == 'mae':
        return [b for b in df.parse_mae_text(df.read_text(path)) if b.name == 'f_m_ct']
    mols = df.read_structures(path)
    if any(m is None for m in mols):
        df.die("could not read every structure of '%s'" % path)
    return [df.mol_to_ct(m) for m in mols]


def text(v):
    return '' if v is None else str(v).replace('\r', ' ').replace('\n', ' ')


def write_table(path, header, rows, delim, noheader):
    with open(path, 'w', newline='') as f:
        if len(delim) == 1:
            w = csv.writer(f, delimiter=delim, lineterminator='\n')
            if not noheader:
                w.writerow(header)
            for r in rows:
                w.writerow([text(v) for v in r])
        else:
            if not noheader:
                f.write(delim.join(header) + '\n')
            for r in rows:
                f.write(delim.join(text(v).replace(delim, ' ') for v in r) + '\n')


def main(argv):
    props, allprops, noheader, delim, atom_bond, out, inputs = [], False, False, ',', False, None, []
    i = 0
    try:
        while i < len(argv):
            a = argv[i]
            if a == '-a':
                allprops = True
            elif a == '-p':
                props.append(argv[i + 1])
                i += 1
            elif a == '-pfile':
                with open(argv[i + 1]) as f:
                    props += [line.strip() for line in f if line.strip()]
                i += 1
            elif a == '-noheader':
                noheader = True
            elif a == '-c':
                pass  # delimited output is the only form written here
            elif a == '-d':
                delim = argv[i + 1]
                i += 1
            elif a == '-atom_bond_props':
                atom_bond = True
            elif a == '-o':
                out = argv[i + 1]
                i += 1
            elif a in ('-h', '-help'):
                print(USAGE)
                return 0
            elif a.startswith('-'):
                df.die("unknown option '%s'\n%s" % (a, USAGE), 2)
            else:
                inputs.append(a)
            i += 1
    except (IndexError, OSError) as e:
        df.die("%s\n%s" % (e, USAGE), 2)
    if len(inputs) != 1 or (not props and not allprops):
        df.die(USAGE, 2)
    if not os.path.isfile(inputs[0]):
        df.die("input file '%s' not found" % inputs[0])
    blocks = ct_blocks(inputs[0])
    names = list(props)
    if allprops:
        for b in blocks:
            names += [k for k in b.keys if k not in names]
    rows = [[b.get(k) for k in names] for b in blocks]
    if out is None:
        buf = io.StringIO()
        w = csv.writer(buf, delimiter=delim[0], lineterminator='\n')
        if not noheader:
            w.writerow(names)
        for r in rows:
            w.writerow([text(v) for v in r])
        sys.stdout.write(buf.getvalue())
        return 0
    write_table(out, names, rows, delim, noheader)
    if atom_bond:
        base = out[:-4] if out.endswith('.csv') else out
        for kind, label in (('m_atom', 'atoms'), ('m_bond', 'bonds')):
            cols, recs = [], []
            for n, b in enumerate(blocks, 1):
                for t in b.children:
                    if t.name == kind and t.is_table():
                        cols += [k for k in t.keys if k not in cols]
                        recs += [(n, j, dict(zip(t.keys, r))) for j, r in enumerate(t.rows, 1)]
            if kind == 'm_atom':
                header = ['Structure', 'Atom'] + cols
                table = [[n, j] + [p.get(k) for k in cols] for n, j, p in recs]
            else:
                header = ['Structure'] + cols
                table = [[n] + [p.get(k) for k in cols] for n, j, p in recs]
            write_table('%s_%s.csv' % (base, label), header, table, delim, noheader)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
