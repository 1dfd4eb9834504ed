# Part of the Draralin suite stand-in (stubs/draralin): the draralin.maestro module that scripts run
# by the Maestro stand-in's "pythonrun" import: workspace_get() (the structures in the workspace,
# with their atoms) and command() (runs a Maestro command in the running session).
SESSION = None


class Workspace(object):
    def __init__(self, entries):
        self.entries = entries
        self.atom = []
        for b in entries:
            for t in b.children:
                if t.name == 'm_atom' and t.is_table():
                    self.atom += [dict(zip(t.keys, r)) for r in t.rows]
        self.title = ','.join(str(b.get('s_m_title', '')) for b in entries)


def workspace_get():
    return Workspace(SESSION.entries if SESSION is not None else [])


def command(cmd):
    if SESSION is None:
        raise RuntimeError("draralin.maestro.command needs a running Maestro session")
    SESSION.command(cmd)
