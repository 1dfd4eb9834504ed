# A user's tool for the Chem external tool node: adds the property i_user_heavy_atoms (the number
# of non-hydrogen atoms) to each structure of a Maestro file.
#   add_heavy_atom_count.py <in.mae> <out.mae>
import sys

lines = open(sys.argv[1]).read().split('\n')
out, i = [], 0
while i < len(lines):
    out.append(lines[i])
    if lines[i].strip() != 'f_m_ct {':
        i += 1
        continue
    names, i = [], i + 1                # the structure's property names, up to ':::'
    while lines[i].strip() != ':::':
        names.append(lines[i])
        i += 1
    values, i = [], i + 1               # then as many values
    while len(values) < len(names):
        values.append(lines[i])
        i += 1
    j = i                               # the atom table: its columns, ':::', rows, ':::'
    while not lines[j].strip().startswith('m_atom['):
        j += 1
    cols, j = [], j + 1
    while lines[j].strip() != ':::':
        if not lines[j].strip().startswith('#'):
            cols.append(lines[j].strip())
        j += 1
    element = cols.index('i_m_atomic_number') + 1   # a row starts with the atom index
    heavy, j = 0, j + 1
    while lines[j].strip() != ':::':
        heavy += int(lines[j].split()[element]) > 1
        j += 1
    out += names + ['  i_user_heavy_atoms', '  :::'] + values + ['  %d' % heavy]
open(sys.argv[2], 'w').write('\n'.join(out))
