"""Runs the user's script of the Draralin Python script nodes (Python01/10/11/12/21/22).

Usage (as the node models call it through $DRARALIN/run):
  pythonNodeScript.py <script.py> <temp dir> <temp file prefix> <flow variable file> NIN NOUT
                      <in table> ... <out table> <out spec> ...

The input tables are the XML files PythonUtils.writeTableToXML writes; the flow variable file is
a JSON object. The script sees inData[i] (getDataTableSpec(), iterator()), outContainer[i]
(addRowToTable), StringCell, IntCell, DoubleCell, DefaultRow, AppendedColumnRow and the dict
flowVariables. Each output is written as the .table and .spec files PythonUtils reads back
(readDataSpecFromXML, readInOneRow). A failing script prints its Python error on stderr, writes
no output and exits with 1.
"""
import json
import math
import os
import re
import sys
import traceback
from xml.sax.saxutils import unescape

STRING_VALUE = "org.knime.core.data.StringValue"
INT_VALUE = "org.knime.core.data.IntValue"
DOUBLE_VALUE = "org.knime.core.data.DoubleValue"
MAESTRO_LIKE = ("com.draralin.knime.type.maestro.MaestroValue",
                "com.draralin.knime.type.sequence.SequenceValue",
                "com.draralin.knime.type.alignment.AlignmentValue")
MAE_HEADER = re.compile(r'^\{\s*s_m_m2io_version\s*:::\s*\S+\s*\}\s*')


class DataCell(object):
    """A cell of one of the table's value classes; the value is kept as text unless numeric."""
    valueClass = STRING_VALUE

    def __init__(self, value, valueClass=None):
        self.value = value
        if valueClass is not None:
            self.valueClass = valueClass

    def isMissing(self):
        return False

    def getStringValue(self):
        return str(self)

    def getIntValue(self):
        return int(self.value)

    def getDoubleValue(self):
        return float(self.value)

    def text(self):
        return str(self.value)

    def __str__(self):
        return self.text()

    def __repr__(self):
        return '%s(%r)' % (type(self).__name__, self.value)

    def __eq__(self, other):
        return isinstance(other, DataCell) and (self.valueClass, self.value) == (other.valueClass, other.value)

    def __hash__(self):
        return hash((self.valueClass, self.value))


class StringCell(DataCell):
    valueClass = STRING_VALUE

    def __init__(self, value):
        DataCell.__init__(self, str(value))


class IntCell(DataCell):
    valueClass = INT_VALUE

    def __init__(self, value):
        v = int(value)
        if not -2 ** 31 <= v < 2 ** 31:
            raise ValueError("IntCell value out of the 32-bit range: %d" % v)
        DataCell.__init__(self, v)


class DoubleCell(DataCell):
    valueClass = DOUBLE_VALUE

    def __init__(self, value):
        DataCell.__init__(self, float(value))

    def text(self):
        v = self.value
        if math.isnan(v):
            return "NaN"
        if math.isinf(v):
            return "Infinity" if v > 0 else "-Infinity"
        return repr(v)


class MissingCell(DataCell):
    """A missing value. 'written' is the XML cell written back for it."""

    def __init__(self, valueClass=None, written='<DataCell isMissing="1"></DataCell>'):
        DataCell.__init__(self, None, valueClass)
        self.written = written

    def isMissing(self):
        return True

    def getIntValue(self):
        raise ValueError("missing cell has no value")

    getDoubleValue = getIntValue

    def text(self):
        return "?"


class DataColumnSpec(object):
    def __init__(self, name, valueClass):
        self.name = name
        self.valueClass = valueClass

    def getName(self):
        return self.name

    def getType(self):
        return self.valueClass

    def __repr__(self):
        return 'DataColumnSpec(%r, %r)' % (self.name, self.valueClass)


class DataTableSpec(object):
    def __init__(self, columns):
        self.allColumns = list(columns)

    def findColumnIndex(self, name):
        for i, c in enumerate(self.allColumns):
            if c.name == name:
                return i
        return -1

    def getNumColumns(self):
        return len(self.allColumns)

    def getColumnSpec(self, i):
        return self.allColumns[i]

    def getColumnNames(self):
        return [c.name for c in self.allColumns]


class DataRow(object):
    def __init__(self, key, cells, columns=None):
        self.key = str(key)
        self.cells = list(cells)
        for c in self.cells:
            if not isinstance(c, DataCell):
                raise TypeError("row '%s': %r is not a cell (use StringCell, IntCell or DoubleCell)"
                                % (self.key, c))
        # column names and value classes, when the row comes from a table
        self.columns = list(columns) if columns is not None else [None] * len(self.cells)

    def getKey(self):
        return self.key

    def getCell(self, i):
        return self.cells[i]

    def getNumCells(self):
        return len(self.cells)

    def __iter__(self):
        return iter(self.cells)

    def __len__(self):
        return len(self.cells)


def DefaultRow(key, cells):
    return DataRow(key, cells)


def AppendedColumnRow(row, cells):
    cells = list(cells)
    return DataRow(row.getKey(), list(row.cells) + cells, row.columns + [None] * len(cells))


class RowIterator(object):
    def __init__(self, rows):
        self._rows = rows
        self._i = 0

    def hasNext(self):
        return self._i < len(self._rows)

    def next(self):
        if not self.hasNext():
            raise StopIteration
        self._i += 1
        return self._rows[self._i - 1]

    __next__ = next

    def __iter__(self):
        return self


class DataTable(object):
    def __init__(self, spec, rows):
        self._spec = spec
        self._rows = rows

    def getDataTableSpec(self):
        return self._spec

    def iterator(self):
        return RowIterator(self._rows)

    def __iter__(self):
        return self.iterator()

    def size(self):
        return len(self._rows)


class DataContainer(object):
    def __init__(self, index):
        self.index = index
        self.columns = None
        self.rows = []
        self.keys = set()

    def addRowToTable(self, row):
        if not isinstance(row, DataRow):
            raise TypeError("addRowToTable needs a row (DefaultRow or AppendedColumnRow), not %r" % (row,))
        if row.key in self.keys:
            raise ValueError("outContainer[%d]: duplicate row key '%s'" % (self.index, row.key))
        if self.columns is None:
            self.columns = []
            for i, (cell, col) in enumerate(zip(row.cells, row.columns)):
                name = col.name if col is not None else 'column%d' % i
                while name in [c.name for c in self.columns]:
                    name = name + '_%d' % i
                cls = col.valueClass if col is not None else cell.valueClass
                self.columns.append(DataColumnSpec(name, cls))
        if len(row.cells) != len(self.columns):
            raise ValueError("outContainer[%d]: row '%s' has %d cells, the table has %d columns"
                             % (self.index, row.key, len(row.cells), len(self.columns)))
        for cell, col in zip(row.cells, self.columns):
            if not cell.isMissing() and cell.valueClass != col.valueClass:
                raise TypeError("outContainer[%d]: row '%s': a %s in column '%s' of type %s"
                                % (self.index, row.key, type(cell).__name__, col.name, col.valueClass))
        self.keys.add(row.key)
        self.rows.append(row)


# ------------------------------------------------------------------ reading and writing tables

SPEC_RE = re.compile(r'<DataColumnSpec columnNumber="(\d+)" name="(.*?)" class="(.*?)">')
ROW_RE = re.compile(r'<DataRow key="(.*?)">(.*)</DataRow>')
CELL_RE = re.compile(r'<DataCell( isFile="1"| isMissing="1")?>(.*?)</DataCell>', re.S)


def cell_from_text(cls, text):
    if cls == INT_VALUE:
        return IntCell(text)
    if cls == DOUBLE_VALUE:
        return DoubleCell(text)
    if cls == STRING_VALUE:
        return StringCell(text)
    return DataCell(text, cls)


def read_table(path):
    columns, rows = [], []
    with open(path) as f:
        lines = f.read().split('\n')
    in_data = False
    for line in lines:
        if not in_data:
            m = SPEC_RE.search(line)
            if m:
                columns.append(DataColumnSpec(m.group(2), m.group(3)))
            elif '<Data>' in line:
                in_data = True
            continue
        m = ROW_RE.search(line)
        if not m:
            continue
        cells = []
        for i, (attr, content) in enumerate(CELL_RE.findall(m.group(2))):
            cls = columns[i].valueClass if i < len(columns) else STRING_VALUE
            if attr == ' isMissing="1"':
                cells.append(MissingCell(cls))
            elif attr == ' isFile="1"':
                with open(content) as cf:
                    text = cf.read()
                if cls in MAESTRO_LIKE:
                    text = MAE_HEADER.sub('', text, count=1)
                cells.append(cell_from_text(cls, text))
            elif content == '':
                # an empty cell (unsupported type or empty text) goes back empty, as it came
                cells.append(MissingCell(cls, '<DataCell></DataCell>'))
            else:
                cells.append(cell_from_text(cls, unescape(content, {'&quot;': '"'})))
        rows.append(DataRow(m.group(1), cells, columns))
    return DataTable(DataTableSpec(columns), rows)


class OutputWriter(object):
    def __init__(self, tmpdir, prefix):
        self.tmpdir = tmpdir
        self.prefix = prefix
        self.count = 0

    def cell_xml(self, cell):
        if cell.isMissing():
            return cell.written
        text = cell.text()
        if text == '' or re.search(r'[\n\r<>]', text) or text.lstrip().startswith(('isFile', 'isMissing')):
            # values that would not survive the one-line row form go to a side file
            self.count += 1
            side = os.path.join(self.tmpdir, '%s%d.txt' % (self.prefix, self.count))
            with open(side, 'w') as f:
                f.write(text)
            return '<DataCell isFile="1">%s</DataCell>' % side
        return '<DataCell>%s</DataCell>' % text

    def write(self, container, table_path, spec_path):
        columns = container.columns or []
        spec = ['<?xml version="1.0" encoding="utf-8"?>\n', '<DataTable>\n', '\t<DataTableSpec>\n']
        for i, c in enumerate(columns):
            spec.append('\t\t<DataColumnSpec columnNumber="%d" name="%s" class="%s"></DataColumnSpec>\n'
                        % (i, c.name, c.valueClass))
        spec.append('\t</DataTableSpec>\n')
        data = ['\t<Data>\n']
        for row in container.rows:
            data.append('\t\t<DataRow key="%s">%s</DataRow>\n'
                        % (row.key, ''.join(self.cell_xml(c) for c in row.cells)))
        data.append('\t</Data>\n')
        with open(table_path, 'w') as f:
            f.write(''.join(spec + data) + '</DataTable>\n')
        with open(spec_path, 'w') as f:
            f.write(''.join(spec) + '</DataTable>\n')


def read_flow_variables(path):
    try:
        with open(path) as f:
            text = f.read()
        return json.loads(text) if text.strip() else {}
    except (OSError, ValueError) as e:
        sys.stderr.write("pythonNodeScript.py: flow variables not read from '%s': %s\n" % (path, e))
        return {}


def main(argv):
    if len(argv) < 6:
        sys.stderr.write(__doc__)
        return 2
    script, tmpdir, prefix, flowfile = argv[:4]
    nin, nout = int(argv[4]), int(argv[5])
    rest = argv[6:]
    if len(rest) < nin + 2 * nout:
        sys.stderr.write("pythonNodeScript.py: expected %d input and %d output file(s)\n" % (nin, nout))
        return 2
    inData = [read_table(p) for p in rest[:nin]]
    outs = [(rest[nin + 2 * i], rest[nin + 2 * i + 1]) for i in range(nout)]
    outContainer = [DataContainer(i) for i in range(nout)]
    names = {
        '__name__': '__main__', '__file__': script,
        'inData': inData, 'outContainer': outContainer, 'flowVariables': read_flow_variables(flowfile),
        'StringCell': StringCell, 'IntCell': IntCell, 'DoubleCell': DoubleCell, 'MissingCell': MissingCell,
        'DefaultRow': DefaultRow, 'AppendedColumnRow': AppendedColumnRow,
    }
    with open(script) as f:
        source = f.read()
    try:
        exec(compile(source, script, 'exec'), names)
    except SystemExit as e:
        if e.code not in (None, 0):
            sys.stderr.write("Python script exited with status %s\n" % e.code)
            return 1
    except BaseException:
        etype, value, tb = sys.exc_info()
        # show the user's frames only
        while tb is not None and tb.tb_frame.f_code.co_filename != script:
            tb = tb.tb_next
        sys.stderr.write("Error in the Python script:\n")
        sys.stderr.write(''.join(traceback.format_exception(etype, value, tb)))
        return 1
    sys.stdout.flush()
    writer = OutputWriter(tmpdir, prefix)
    for container, (table_path, spec_path) in zip(outContainer, outs):
        writer.write(container, table_path, spec_path)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
