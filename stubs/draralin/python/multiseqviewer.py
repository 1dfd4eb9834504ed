#!/usr/bin/python3
# Part of the Draralin suite stand-in (stubs/draralin): stands for the suite's MultiSeqViewer
# (multiseqviewer.py, run by name through $DRARALIN/run) as the MultiSeqViewer node drives it:
#   multiseqviewer.py -i <in.fasta|in.mae|in.pdb> -c <command file> -k <out.fasta|out.txt>
# It reads the sequences (FASTA records; protein chains of Maestro or PDB structures), applies the
# commands of the command file, one a line, and keeps (writes) the result as FASTA:
#   upper | lower          change the residue letters' case
#   ungap                  remove gap characters (- and .)
#   rename <old> <new>     rename a sequence
#   delete <name>          drop a sequence
#   sort                   order the sequences by name
# There is no window: it runs the commands and closes.
import os
import sys

import draralin_files as df

THREE = {'ALA': 'A', 'ARG': 'R', 'ASN': 'N', 'ASP': 'D', 'CYS': 'C', 'GLN': 'Q', 'GLU': 'E', 'GLY': 'G',
         'HIS': 'H', 'HID': 'H', 'HIE': 'H', 'HIP': 'H', 'ILE': 'I', 'LEU': 'L', 'LYS': 'K', 'MET': 'M',
         'PHE': 'F', 'PRO': 'P', 'SER': 'S', 'THR': 'T', 'TRP': 'W', 'TYR': 'Y', 'VAL': 'V', 'SEC': 'U'}


def chains(residues, name):
    """residues: (chain, resnum, resname) in file order -> FASTA records, one per chain."""
    out, seen = {}, set()
    for chain, num, res in residues:
        if (chain, num) in seen or res.upper() not in THREE:
            continue
        seen.add((chain, num))
        out.setdefault(chain, []).append(THREE[res.upper()])
    return [('%s_%s' % (name, c.strip() or 'A') if len(out) > 1 or c.strip() else name, ''.join(s))
            for c, s in out.items()]


def read_input(path):
    fmt = df.file_format(path)
    if fmt == 'mae':
        recs = []
        for b in df.parse_mae_text(df.read_text(path)):
            if b.name != 'f_m_ct':
                continue
            atoms = [t for t in b.children if t.name == 'm_atom' and t.is_table()]
            keys = atoms[0].keys if atoms else []
            need = ('s_m_chain_name', 'i_m_residue_number', 's_m_pdb_residue_name')
            if not atoms or not all(k in keys for k in need):
                continue
            idx = [keys.index(k) for k in need]
            res = [(r[idx[0]] or '', r[idx[1]], (r[idx[2]] or '').strip()) for r in atoms[0].rows]
            recs += chains(res, str(b.get('s_m_title', 'entry')))
        return recs
    if fmt == 'pdb':
        res = []
        for line in df.read_text(path).splitlines():
            if line.startswith(('ATOM', 'HETATM')) and len(line) > 26:
                res.append((line[21], line[22:27], line[17:20]))
        return chains(res, os.path.splitext(os.path.basename(path))[0])
    recs = []
    for line in df.read_text(path).splitlines():
        if line.startswith('>'):
            recs.append([line[1:].strip(), ''])
        elif line.strip() and recs:
            recs[-1][1] += line.strip()
    return [tuple(r) for r in recs]


def apply(recs, line):
    words = line.split()
    cmd, args = words[0], words[1:]
    if cmd == 'upper':
        return [(n, s.upper()) for n, s in recs]
    if cmd == 'lower':
        return [(n, s.lower()) for n, s in recs]
    if cmd == 'ungap':
        return [(n, s.replace('-', '').replace('.', '')) for n, s in recs]
    if cmd == 'rename' and len(args) == 2:
        return [(args[1] if n == args[0] else n, s) for n, s in recs]
    if cmd == 'delete' and len(args) == 1:
        return [(n, s) for n, s in recs if n != args[0]]
    if cmd == 'sort':
        return sorted(recs)
    sys.stderr.write("multiseqviewer.py: command not available in this stand-in, ignored: %s\n" % line)
    return recs


def main(argv):
    opts = {}
    i = 0
    while i < len(argv):
        if argv[i] in ('-i', '-c', '-k') and i + 1 < len(argv):
            opts[argv[i]] = argv[i + 1]
            i += 2
        else:
            df.die("unknown argument '%s'\nusage: multiseqviewer.py -i <in> -c <commands> -k <out>" % argv[i], 2)
    if '-i' not in opts:
        df.die("usage: multiseqviewer.py -i <in> -c <commands> -k <out>", 2)
    if not os.path.isfile(opts['-i']):
        df.die("input file '%s' not found" % opts['-i'])
    recs = read_input(opts['-i'])
    if '-c' in opts:
        with open(opts['-c']) as f:
            for line in f:
                if line.strip() and not line.strip().startswith('#'):
                    recs = apply(recs, line.strip())
    if '-k' in opts:
        with open(opts['-k'], 'w') as f:
            for n, s in recs:
                f.write('>%s\n%s\n' % (n, s))
    print("multiseqviewer: %d sequence(s) kept in %s" % (len(recs), opts.get('-k', '(none)')))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
