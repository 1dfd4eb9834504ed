#!/usr/bin/python3
# Part of the Draralin suite stand-in (stubs/draralin): stands for the suite's fmp_analysis.py,
# which the FEP reader loads (from CUSTOM_KNIME_SCRIPTS) and runs through $DRARALIN/run:
#   fmp_analysis.py -i <map_out.fmp> -jobname J [-extract_traj] [-noheader]
# It analyses a perturbation map and writes J_node.csv, J_edge.csv and J_health.csv in the working
# directory (comma separated; ":::" stands for a line break in a value), and the edges' representative
# frames as J/J_edgeN_lambdaM.mae, inside the job folder J (which the node removes unless trajectories
# are extracted).
# The stand-in reads maps in this JSON form:
#   {"ligands": [{"name": "L1", "smiles": "CCO", "exp_dg": -8.0}, ...],
#    "edges": [{"from": "L1", "to": "L2", "ddg": 0.4, "ddg_err": 0.1, "solvation": 0.2,
#               "solvation_err": 0.05, "energy_conv": "...", "lig_rmsd": "...", "rest_exch": "...",
#               "solvent_time": 5.0, "complex_time": 5.0}, ...],
#    "health": {"receptor": "...", "ligand": "...", "fep_type": "...", "hot_atoms": "...",
#               "fmpdb": "..."}}
# Predicted ligand free energies are the weighted least-squares solution over the map's edges
# (cycle closure), shifted so that their mean over the ligands with an experimental value equals
# the experimental mean; the errors come from the solution's covariance.
import json
import os
import sys

import numpy as np

import draralin_files as df

HYSTERESIS = 1.0  # kcal/mol between the edge result and its cycle-closure value


def fmt(v):
    if v is None:
        return ''
    if isinstance(v, float):
        return '%.4f' % v
    return str(v).replace(',', ';').replace('\r', '').replace('\n', ':::')


def main(argv):
    infile, job, extract, header = None, None, False, True
    i = 0
    while i < len(argv):
        a = argv[i]
        if a == '-i' and i + 1 < len(argv):
            infile = argv[i + 1]
            i += 1
        elif a == '-jobname' and i + 1 < len(argv):
            job = argv[i + 1]
            i += 1
        elif a == '-extract_traj':
            extract = True
        elif a == '-noheader':
            header = False
        else:
            df.die("unknown argument '%s'" % a, 2)
        i += 1
    if infile is None or job is None:
        df.die("usage: fmp_analysis.py -i <map.fmp> -jobname J [-extract_traj] [-noheader]", 2)
    try:
        with open(infile) as f:
            fmp = json.load(f)
        ligands = fmp['ligands']
        edges = fmp['edges']
    except (OSError, ValueError, KeyError, TypeError) as e:
        df.die("cannot read FEP map '%s': %s" % (infile, e))
    names = [l['name'] for l in ligands]
    index = {n: k for k, n in enumerate(names)}
    for e in edges:
        if e.get('from') not in index or e.get('to') not in index:
            df.die("edge %s -> %s names an unknown ligand" % (e.get('from'), e.get('to')))

    # weighted least squares: G[to] - G[from] = ddg
    n, m = len(names), len(edges)
    A = np.zeros((m, n))
    b = np.zeros(m)
    w = np.ones(m)
    for k, e in enumerate(edges):
        A[k, index[e['from']]] = -1.0
        A[k, index[e['to']]] = 1.0
        b[k] = float(e['ddg'])
        err = e.get('ddg_err')
        w[k] = 1.0 / max(float(err), 0.05) ** 2 if err is not None else 1.0
    W = np.diag(w)
    cov = np.linalg.pinv(A.T @ W @ A) if m else np.zeros((n, n))
    G = cov @ A.T @ W @ b if m else np.zeros(n)
    exp = {l['name']: float(l['exp_dg']) for l in ligands if l.get('exp_dg') is not None}
    shift = (np.mean([exp[x] for x in exp]) - np.mean([G[index[x]] for x in exp])) if exp else -np.mean(G)
    G = G + shift
    gerr = np.sqrt(np.clip(np.diag(cov), 0, None))

    origin, fname = os.path.dirname(os.path.abspath(infile)), os.path.basename(infile)
    ccc = []
    for e in edges:
        f, t = index[e['from']], index[e['to']]
        ccc.append((G[t] - G[f], float(np.sqrt(max(cov[f, f] + cov[t, t] - 2 * cov[f, t], 0.0)))))
    hyst = [abs(float(e['ddg']) - c[0]) for e, c in zip(edges, ccc)]

    rows = []
    for k, l in enumerate(ligands):
        touching = [h for e, h in zip(edges, hyst) if l['name'] in (e['from'], e['to'])]
        quality = 'Good' if touching and max(touching) < HYSTERESIS else ('Unconnected' if not touching
                                                                           else 'High hysteresis')
        rows.append([origin, fname, l['name'], quality, float(G[k]), float(gerr[k]), l.get('smiles')])
    with open(job + '_node.csv', 'w') as out:
        if header:
            out.write('Origin location,Filename,Ligand,Quality,Pred. dG,Pred Error,Structure\n')
        for r in rows:
            out.write(','.join(fmt(v) for v in r) + '\n')

    smiles = {l['name']: l.get('smiles') for l in ligands}
    with open(job + '_edge.csv', 'w') as out:
        if header:
            out.write('Origin location,Filename,Ligand1,Ligand2,Exp.,FEP,FEP Error,Cycle Closure,'
                      'Cycle Closure Error,Solvation,Solvation Error,Energy Conv.,Lig. RMSD,REST Exch.,'
                      'CCC Conv.,Solvent Time,Complex Time,Lambda0 representative frame,'
                      'Lambda1 representative frame' + (',Solvent Trajectory 1,Solvent Trajectory 2,'
                                                        'Complex Trajectory 1,Complex Trajectory 2'
                                                        if extract else '') + '\n')
        for k, (e, (cv, ce), h) in enumerate(zip(edges, ccc, hyst)):
            frames = []
            for lam, lig in ((0, e['from']), (1, e['to'])):
                path = ''
                if smiles.get(lig):
                    mols = [df._chem().MolFromSmiles(smiles[lig])]
                    if mols[0] is not None:
                        mols[0].SetProp('_Name', lig)
                        os.makedirs(job, exist_ok=True)
                        path = os.path.abspath(os.path.join(job, '%s_edge%d_lambda%d.mae' % (job, k + 1, lam)))
                        df.write_structures(mols, path)
                frames.append(path)
            ex = exp[e['to']] - exp[e['from']] if e['from'] in exp and e['to'] in exp else None
            r = [origin, fname, e['from'], e['to'], ex, float(e['ddg']), e.get('ddg_err'), cv, ce,
                 e.get('solvation'), e.get('solvation_err'), e.get('energy_conv'), e.get('lig_rmsd'),
                 e.get('rest_exch'), '%.2f' % h, e.get('solvent_time'), e.get('complex_time')] + frames
            if extract:
                r += ['', '', '', '']  # the map holds no trajectories
            out.write(','.join(fmt(float(v) if isinstance(v, int) and not isinstance(v, bool) else v)
                               for v in r) + '\n')

    # map health
    parent = list(range(n))

    def find(x):
        while parent[x] != x:
            parent[x] = parent[parent[x]]
            x = parent[x]
        return x
    for e in edges:
        parent[find(index[e['from']])] = find(index[e['to']])
    components = len(set(find(x) for x in range(n)))
    cycles = m - n + components
    degree = [sum(1 for e in edges if nm in (e['from'], e['to'])) for nm in names]
    high = ['%s->%s' % (e['from'], e['to']) for e, h in zip(edges, hyst) if h >= HYSTERESIS]
    health = fmp.get('health', {})
    with open(job + '_health.csv', 'w') as out:
        if header:
            out.write('Origin location,Filename,Receptor Health,Ligand Health,FEP Type,High Hysteresis,'
                      'Hot Atoms,FMPdb File,Map Cycle Information,Map Connections\n')
        r = [origin, fname, health.get('receptor'), health.get('ligand'), health.get('fep_type'),
             ' '.join(high) if high else 'none', health.get('hot_atoms'), health.get('fmpdb'),
             '%d independent cycle(s) in %d connected part(s)' % (cycles, components),
             '%d ligands:::%d edges:::%d to %d edges per ligand' % (n, m, min(degree or [0]), max(degree or [0]))]
        out.write(','.join(fmt(v) for v in r) + '\n')
    print("fmp_analysis: %d ligands, %d edges analysed from %s" % (n, m, infile))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
