# Part of the Draralin suite stand-in (stubs/draralin): the suite's Python package, with only the
# module that scripts run inside the Maestro stand-in import (draralin.maestro).
