# Part of the Draralin suite stand-in (stubs/draralin): shared file helpers of the stand-in programs
# (Maestro text blocks, structure formats). Chemistry is handed on to RDKit (Debian python3-rdkit,
# whose maeparser reads Maestro files) and Open Babel (Debian openbabel, the obabel program).
import gzip
import os
import re
import subprocess
import sys
import tempfile

MAE_HEADER = "{\n  s_m_m2io_version\n  :::\n  2.0.0\n}\n"


def die(msg, code=1):
    sys.stderr.write("%s: %s\n" % (os.path.basename(sys.argv[0]), msg))
    sys.exit(code)


# ---------------------------------------------------------------- Maestro text blocks

class Block(object):
    """One Maestro block: properties (keys/values) and sub-blocks, or an indexed table."""

    def __init__(self, name):
        self.name = name
        self.keys = []
        self.values = []
        self.children = []
        self.rows = None  # indexed blocks: list of value lists (index column dropped)

    def is_table(self):
        return self.rows is not None

    def get(self, key, default=None):
        return self.values[self.keys.index(key)] if key in self.keys else default

    def props(self):
        return list(zip(self.keys, self.values))


def tokenize(text):
    toks = []
    i, n = 0, len(text)
    while i < n:
        c = text[i]
        if c.isspace():
            i += 1
        elif c == '#':
            j = text.find('#', i + 1)
            i = n if j < 0 else j + 1
        elif c == '"':
            j, buf = i + 1, []
            while j < n and text[j] != '"':
                if text[j] == '\\' and j + 1 < n:
                    j += 1
                buf.append(text[j])
                j += 1
            toks.append(('S', ''.join(buf)))
            i = j + 1
        else:
            j = i
            while j < n and not text[j].isspace():
                j += 1
            toks.append(('W', text[i:j]))
            i = j
    return toks


def _value(tok):
    kind, v = tok
    if kind == 'W' and v == '<>':
        return None
    return v


def parse_mae_text(text):
    """Returns the top-level blocks of Maestro text (the unnamed header block is skipped)."""
    toks = tokenize(text)
    pos = [0]

    def nxt():
        t = toks[pos[0]]
        pos[0] += 1
        return t

    def block(name):
        b = Block(name)
        m = re.match(r'^(.*)\[(\d+)\]$', name or '')
        while toks[pos[0]][1] != ':::':
            b.keys.append(nxt()[1])
        nxt()
        if m:
            b.name = m.group(1)
            b.rows = []
            for _ in range(int(m.group(2))):
                nxt()  # row index
                b.rows.append([_value(nxt()) for _ in b.keys])
            nxt()  # closing :::
            nxt()  # }
            return b
        for _ in b.keys:
            b.values.append(_value(nxt()))
        while toks[pos[0]][1] != '}':
            cname = nxt()[1]
            nxt()  # {
            b.children.append(block(cname))
        nxt()
        return b

    blocks = []
    while pos[0] < len(toks):
        t = nxt()
        if t[1] == '{':
            block(None)
        else:
            nxt()  # {
            blocks.append(block(t[1]))
    return blocks


def read_text(path):
    with open(path, 'rb') as f:
        gz = f.read(2) == b'\x1f\x8b'
    if gz:
        with gzip.open(path, 'rt') as f:
            return f.read()
    with open(path) as f:
        return f.read()


def quote(key, v):
    if v is None:
        return '<>'
    v = str(v)
    if key.startswith('s_') and (v == '' or re.search(r'[\s"\\#{}]', v) or v == '<>' or v == ':::'):
        return '"' + v.replace('\\', '\\\\').replace('"', '\\"') + '"'
    return v


def format_block(b, indent=0):
    pad = '  ' * indent
    out = []
    if b.is_table():
        out.append('%s%s[%d] {\n' % (pad, b.name, len(b.rows)))
        out.append('%s  # First column is %s index #\n' % (pad, b.name.replace('m_', '', 1)))
        for k in b.keys:
            out.append('%s  %s\n' % (pad, k))
        out.append('%s  :::\n' % pad)
        for i, row in enumerate(b.rows):
            out.append('%s  %d %s\n' % (pad, i + 1, ' '.join(quote(k, v) for k, v in zip(b.keys, row))))
        out.append('%s  :::\n' % pad)
        out.append('%s}\n' % pad)
        return ''.join(out)
    out.append('%s%s {\n' % (pad, b.name))
    for k in b.keys:
        out.append('%s  %s\n' % (pad, k))
    out.append('%s  :::\n' % pad)
    for k, v in zip(b.keys, b.values):
        out.append('%s  %s\n' % (pad, quote(k, v)))
    for c in b.children:
        out.append(format_block(c, indent + 1))
    out.append('%s}\n' % pad)
    return ''.join(out)


def write_mae_blocks(blocks, path):
    text = MAE_HEADER + ''.join('\n' + format_block(b) for b in blocks)
    if path.endswith('gz'):
        with gzip.open(path, 'wt') as f:
            f.write(text)
    else:
        with open(path, 'w') as f:
            f.write(text)


# ---------------------------------------------------------------- structures (RDKit / Open Babel)

def file_format(path):
    p = re.sub(r'\.?gz$', '', path.lower())  # x.sdf.gz, and x.sdfgz, x.smigz ... as the readers name them
    for ext, fmt in (('.mae', 'mae'), ('.cms', 'mae'), ('.sdf', 'sd'), ('.sd', 'sd'),
                     ('.mol', 'sd'), ('.mol2', 'mol2'), ('.pdb', 'pdb'), ('.ent', 'pdb'), ('.smi', 'smi'),
                     ('.csv', 'csv'), ('.cif', 'cif'), ('.mmcif', 'cif')):
        if p.endswith(ext):
            return fmt
    return None


def _chem():
    try:
        from rdkit import Chem, RDLogger
    except ImportError:
        die("RDKit is needed (Debian package python3-rdkit)")
    RDLogger.DisableLog('rdApp.*')
    return Chem


def obabel(infile, informat, outformat, extra=()):
    """Runs Open Babel and returns its output text."""
    try:
        r = subprocess.run(['obabel', '-i' + informat, infile, '-o' + outformat] + list(extra),
                           stdout=subprocess.PIPE, stderr=subprocess.PIPE, universal_newlines=True)
    except OSError:
        die("Open Babel is needed (Debian package openbabel)")
    if r.returncode != 0:
        die("obabel failed: " + r.stderr.strip())
    return r.stdout


def _mol_from_block(Chem, block, reader):
    m = reader(block, sanitize=True, removeHs=False)
    if m is None:
        m = reader(block, sanitize=False, removeHs=False)
        if m is not None:
            m.UpdatePropertyCache(strict=False)
    return m


def _mol_from_pdb_block(block, sanitize=True, removeHs=False):
    """RDKit's PDB reader, with the bonds that CONECT records give to hydrogens of another residue
    (which RDKit reads as zero-order bonds) made single bonds."""
    Chem = _chem()
    m = Chem.MolFromPDBBlock(block, sanitize=False, removeHs=removeHs)
    if m is None:
        return None
    for bd in m.GetBonds():
        if bd.GetBondType() == Chem.BondType.ZERO and 1 in (bd.GetBeginAtom().GetAtomicNum(),
                                                              bd.GetEndAtom().GetAtomicNum()):
            bd.SetBondType(Chem.BondType.SINGLE)
    if sanitize:
        try:
            Chem.SanitizeMol(m)
        except Exception:
            return None
    return m


def _mol_from_ct(Chem, ct):
    """A molecule from a Maestro CT that RDKit's reader refuses (it needs an m_bond block): the atoms
    with their coordinates, the bonds if any, and the CT's properties."""
    atoms = next((c for c in ct.children if c.name == 'm_atom'), None)
    if atoms is None:
        return None
    k = atoms.keys
    rw = Chem.RWMol()
    conf = Chem.Conformer(len(atoms.rows))
    for i, r in enumerate(atoms.rows):
        rw.AddAtom(Chem.Atom(int(r[k.index('i_m_atomic_number')])))
        conf.SetAtomPosition(i, [float(r[k.index(c)] or 0) for c in ('r_m_x_coord', 'r_m_y_coord', 'r_m_z_coord')])
    bonds = next((c for c in ct.children if c.name == 'm_bond'), None)
    for r in (bonds.rows if bonds else []):
        b = dict(zip(bonds.keys, r))
        a1, a2 = int(b['i_m_from']) - 1, int(b['i_m_to']) - 1
        if a1 < a2:
            rw.AddBond(a1, a2, {2: Chem.BondType.DOUBLE, 3: Chem.BondType.TRIPLE}.get(int(b['i_m_order']), Chem.BondType.SINGLE))
    m = rw.GetMol()
    m.AddConformer(conf, assignId=True)
    for key, v in ct.props():
        if v is not None:
            {'r': m.SetDoubleProp, 'i': m.SetIntProp}.get(key[0], m.SetProp)(key, {'r': float, 'i': int}.get(key[0], str)(v))
    return m


def read_structures(path, fmt=None):
    """Returns a list of RDKit molecules (None for a record that could not be read) with the title
    in the _Name property and every structure-level property kept."""
    Chem = _chem()
    fmt = fmt or file_format(path)
    mols = []
    if fmt == 'mae':
        text = read_text(path)
        with tempfile.NamedTemporaryFile('w', suffix='.mae', delete=False) as tf:
            tf.write(text)
        try:
            suppl = Chem.MaeMolSupplier(tf.name, sanitize=False, removeHs=False)
            cts = [b for b in parse_mae_text(text) if b.name == 'f_m_ct']
            for i, m in enumerate(suppl):
                if m is None and i < len(cts):
                    m = _mol_from_ct(Chem, cts[i])
                if m is not None:
                    m.UpdatePropertyCache(strict=False)
                    Chem.SanitizeMol(m, catchErrors=True)
                    if m.HasProp('s_m_title'):
                        m.SetProp('_Name', m.GetProp('s_m_title'))
                        m.ClearProp('s_m_title')
                mols.append(m)
        finally:
            os.unlink(tf.name)
    elif fmt in ('sd', 'mol2', 'pdb', 'cif'):
        if fmt == 'cif':
            text = obabel(path, 'cif', 'pdb')
            fmt = 'pdb'
        else:
            text = read_text(path)
        if fmt == 'sd':
            recs = [r for r in re.split(r'^\$\$\$\$\s*$\n?', text, flags=re.M) if r.strip()]
            for r in recs:
                suppl = Chem.SDMolSupplier()
                suppl.SetData(r + '$$$$\n', sanitize=False, removeHs=False)
                m = suppl[0] if len(suppl) else None
                if m is not None:
                    m.UpdatePropertyCache(strict=False)
                    Chem.SanitizeMol(m, catchErrors=True)
                    if not m.HasProp('_Name'):
                        m.SetProp('_Name', r.split('\n', 1)[0].strip())
                mols.append(m)
        elif fmt == 'mol2':
            for r in re.split(r'(?=^@<TRIPOS>MOLECULE)', text, flags=re.M):
                if '@<TRIPOS>MOLECULE' not in r:
                    continue
                m = Chem.MolFromMol2Block(r, removeHs=False)
                if m is None:
                    # Open Babel reads what RDKit refuses (O.co2 atoms with ar bonds, N.4) with their
                    # charges; RDKit's unsanitised read, which keeps neither, comes last
                    m = _mol_from_block(Chem, obabel_text(r, 'mol2', 'sdf'), Chem.MolFromMolBlock)
                if m is None:
                    m = _mol_from_block(Chem, r, Chem.MolFromMol2Block)
                if m is not None:
                    m.SetProp('_Name', r.split('\n')[1].strip())
                mols.append(m)
        else:
            models = re.split(r'^ENDMDL.*$\n?', text, flags=re.M)
            models = [x for x in models if re.search(r'^(ATOM|HETATM)', x, flags=re.M)]
            for i, model in enumerate(models):
                m = _mol_from_block(Chem, model, _mol_from_pdb_block)
                if m is not None:
                    t = re.search(r'^(?:TITLE|COMPND)\s+(.*)$', text if i == 0 else model, flags=re.M)
                    m.SetProp('_Name', t.group(1).strip() if t else
                              os.path.basename(path).split('.')[0] + ('' if len(models) == 1 else '_%d' % (i + 1)))
                mols.append(m)
    elif fmt == 'smi':
        for line in read_text(path).splitlines():
            line = line.strip()
            if not line:
                continue
            parts = re.split(r'[\s,]+', line, 1)
            m = Chem.MolFromSmiles(parts[0])
            if m is not None:
                m.SetProp('_Name', parts[1].strip() if len(parts) > 1 else '')
            mols.append(m)
    elif fmt == 'csv':
        import csv
        with open(path) as f:
            rows = list(csv.reader(f))
        head = [h.strip() for h in rows[0]] if rows else []
        si = head.index('SMILES') if 'SMILES' in head else 0
        ni = head.index('NAME') if 'NAME' in head else None
        for r in rows[1:]:
            if not r:
                continue
            m = Chem.MolFromSmiles(r[si])
            if m is not None:
                m.SetProp('_Name', r[ni] if ni is not None and ni < len(r) else '')
                for j, h in enumerate(head):
                    if j not in (si, ni) and j < len(r):
                        m.SetProp(h, r[j])
            mols.append(m)
    else:
        die("unknown input format: " + path)
    return mols


def obabel_text(text, informat, outformat):
    with tempfile.NamedTemporaryFile('w', suffix='.' + informat, delete=False) as tf:
        tf.write(text)
    try:
        return obabel(tf.name, informat, outformat)
    finally:
        os.unlink(tf.name)


def title(m):
    return m.GetProp('_Name') if m is not None and m.HasProp('_Name') else ''


def _typed_name(name, value):
    """Maestro name for a property: kept when it already has a type prefix, else i_sd_/r_sd_/s_sd_."""
    if re.match(r'^[sirb]_[^_]+_', name):
        return name
    v = str(value).strip()
    kind = 's'
    if re.match(r'^[+-]?\d+$', v):
        kind = 'i'
    else:
        try:
            float(v)
            kind = 'r'
        except ValueError:
            pass
    return '%s_sd_%s' % (kind, re.sub(r'\W', '_', name))


def ensure_coords(m, two_d=False):
    from rdkit.Chem import AllChem
    if two_d or m.GetNumConformers() == 0:
        AllChem.Compute2DCoords(m)
    return m


def mol_to_ct(m, two_d=False):
    """Maestro f_m_ct block for an RDKit molecule (all atoms explicit, coordinates kept)."""
    Chem = _chem()
    if m.GetNumConformers() == 0 or two_d:
        m = Chem.AddHs(m, addCoords=False)
        ensure_coords(m, True)
    else:
        if any(a.GetNumImplicitHs() for a in m.GetAtoms()):
            m = Chem.Mol(m)
            for a in m.GetAtoms():
                if a.GetAtomicNum() == 1:
                    a.SetNoImplicit(True)  # no hydrogen on a hydrogen (RDKit's AddHs loops on it)
            m.UpdatePropertyCache(strict=False)
            m = Chem.AddHs(m, addCoords=True, addResidueInfo=True)
    b = Block('f_m_ct')
    b.keys.append('s_m_title')
    b.values.append(title(m))
    for k, v in m.GetPropsAsDict(includePrivate=False, includeComputed=False).items():
        if k in ('s_m_title',):
            continue
        b.keys.append(_typed_name(k, v))
        if isinstance(v, bool):
            v = int(v)
        b.values.append(v)
    # each stereo centre as Maestro keeps it, s_st_Chirality_N "atom_R|S_neighbours by CIP rank", which
    # the Maestro reader takes where the coordinates are flat (SMILES, 2D SD input, -2D); R/S is the
    # centre's parity over the neighbours as listed, so ring centres without a CIP label keep theirs too
    Chem.AssignStereochemistry(m, cleanIt=True, force=True)
    tags = (Chem.ChiralType.CHI_TETRAHEDRAL_CW, Chem.ChiralType.CHI_TETRAHEDRAL_CCW)
    for n, a in enumerate([a for a in m.GetAtoms() if a.GetChiralTag() in tags]):
        order = [x.GetIdx() for x in a.GetNeighbors()]
        nbrs = sorted(order, key=lambda i: -m.GetAtomWithIdx(i).GetIntProp('_CIPRank'))
        odd = sum(order.index(x) > order.index(y) for i, x in enumerate(nbrs) for y in nbrs[i + 1:]) % 2
        b.keys.append('s_st_Chirality_%d' % (n + 1))
        b.values.append('_'.join([str(a.GetIdx() + 1), 'RS'[(a.GetChiralTag() == tags[1]) != odd]]
                                 + [str(i + 1) for i in nbrs]))
    conf = m.GetConformer()
    atoms = Block('m_atom')
    atoms.keys = ['i_m_mmod_type', 'r_m_x_coord', 'r_m_y_coord', 'r_m_z_coord', 'i_m_atomic_number',
                  'i_m_formal_charge']
    extra = []
    for a in m.GetAtoms():
        for k in a.GetPropsAsDict(includePrivate=False, includeComputed=False):
            if re.match(r'^[sirb]_', k) and k not in atoms.keys and k not in extra:
                extra.append(k)
    # residue data of PDB input, unless the atoms already carry it as Maestro properties
    pdb = [k for k in ('s_m_pdb_atom_name', 's_m_pdb_residue_name', 'i_m_residue_number', 's_m_chain_name')
           if k not in extra] if any(a.GetPDBResidueInfo() for a in m.GetAtoms()) else []
    atoms.keys += extra + pdb
    atoms.rows = []
    for a in m.GetAtoms():
        p = conf.GetAtomPosition(a.GetIdx())
        props = a.GetPropsAsDict(includePrivate=False, includeComputed=False)
        row = [64, '%.6f' % p.x, '%.6f' % p.y, '%.6f' % p.z, a.GetAtomicNum(), a.GetFormalCharge()]
        row += [props.get(k) for k in extra]
        if pdb:
            r = a.GetPDBResidueInfo()
            res = {'s_m_pdb_atom_name': r.GetName() if r else None,
                   's_m_pdb_residue_name': r.GetResidueName() if r else None,
                   'i_m_residue_number': r.GetResidueNumber() if r else None,
                   's_m_chain_name': r.GetChainId() if r else None}
            row += [res[k] for k in pdb]
        atoms.rows.append(row)
    bonds = Block('m_bond')
    bonds.keys = ['i_m_from', 'i_m_to', 'i_m_order']
    bonds.rows = []
    for bd in m.GetBonds():
        order = {Chem.BondType.DOUBLE: 2, Chem.BondType.TRIPLE: 3}.get(bd.GetBondType(), 1)
        if bd.GetBondType() == Chem.BondType.AROMATIC:
            order = None
        i, j = sorted((bd.GetBeginAtomIdx() + 1, bd.GetEndAtomIdx() + 1))
        bonds.rows.append([i, j, order])
    if any(r[2] is None for r in bonds.rows):
        mk = Chem.Mol(m)
        Chem.Kekulize(mk, clearAromaticFlags=True)
        for r, bd in zip(bonds.rows, mk.GetBonds()):
            r[2] = {Chem.BondType.DOUBLE: 2, Chem.BondType.TRIPLE: 3}.get(bd.GetBondType(), 1)
    b.children = [atoms, bonds]
    return b


def sd_text(m, v3000=False):
    Chem = _chem()
    name = title(m)
    m = Chem.Mol(m)
    if m.GetNumConformers() == 0:
        ensure_coords(m, True)
    elif not any(p[2] for p in m.GetConformer().GetPositions()):
        m.GetConformer().Set3D(False)  # flat Maestro coordinates: a 2D block, whose wedges keep the stereo
    try:
        block = Chem.MolToMolBlock(m, forceV3000=v3000)
    except Exception:
        block = Chem.MolToMolBlock(m, forceV3000=v3000, kekulize=False)
    lines = block.split('\n')
    lines[0] = name
    out = ['\n'.join(lines).rstrip('\n')]
    for k, v in m.GetPropsAsDict(includePrivate=False, includeComputed=False).items():
        sdname = re.sub(r'^[sirb]_sd_', '', k)
        out.append('>  <%s>\n%s\n' % (sdname, int(v) if isinstance(v, bool) else v))
    return '\n'.join(out) + '\n$$$$\n'


def smiles(m, unique=True):
    Chem = _chem()
    mm = Chem.RemoveHs(m, sanitize=False)
    try:
        return Chem.MolToSmiles(mm, canonical=unique)
    except Exception:
        return Chem.MolToSmiles(mm, canonical=unique, kekuleSmiles=True)


def write_structures(mols, path, options=()):
    """Writes the molecules in the format of the file extension. Returns the list of files written."""
    fmt = file_format(path)
    mols = [m for m in mols if m is not None]
    two_d = '-2D' in options
    if fmt == 'mae':
        write_mae_blocks([mol_to_ct(m, two_d) for m in mols], path)
    elif fmt == 'sd':
        with open(path, 'w') as f:
            for m in mols:
                f.write(sd_text(m, '-v3' in options))
    elif fmt == 'mol2':
        with tempfile.NamedTemporaryFile('w', suffix='.sdf', delete=False) as tf:
            for m in mols:
                tf.write(sd_text(m))
        try:
            text = obabel(tf.name, 'sdf', 'mol2')
        finally:
            os.unlink(tf.name)
        with open(path, 'w') as f:
            f.write(text)
    elif fmt == 'pdb':
        Chem = _chem()
        files = [path]
        if len(mols) > 1:
            base = path[:-4]
            files = ['%s-%d.pdb' % (base, i + 1) for i in range(len(mols))]
        for m, fn in zip(mols, files):
            with open(fn, 'w') as f:
                f.write('TITLE     %s\n' % title(m))
                f.write(Chem.MolToPDBBlock(m))
        return files
    elif fmt == 'smi':
        with open(path, 'w') as f:
            for m in mols:
                f.write('%s %s\n' % (smiles(m), title(m)))
    elif fmt == 'csv':
        import csv
        with open(path, 'w', newline='') as f:
            w = csv.writer(f, lineterminator='\n')
            names = []
            for m in mols:
                for k in m.GetPropsAsDict(includePrivate=False, includeComputed=False):
                    if k not in names:
                        names.append(k)
            w.writerow(['SMILES', 'NAME'] + [re.sub(r'^[sirb]_sd_', '', k) for k in names])
            for m in mols:
                p = m.GetPropsAsDict(includePrivate=False, includeComputed=False)
                w.writerow([smiles(m, '-u' in options), title(m)]
                           + [int(p[k]) if isinstance(p.get(k), bool) else p.get(k, '') for k in names])
    else:
        die("unknown output format: " + path)
    return [path]
