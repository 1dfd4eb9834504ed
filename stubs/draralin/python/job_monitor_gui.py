#!/usr/bin/python3
# Part of the Draralin suite stand-in (stubs/draralin): stands for the suite's job monitor GUI
# (job_monitor_gui.py, run by name through $DRARALIN/run), which the Jobmonitor node opens and
# waits for. The stand-in has no job server, so it lists no jobs; it opens no window and closes.
import sys

print("Job monitor: no job server in this stand-in; 0 jobs")
print("Job monitor: closing (no interactive session in this stand-in)")
sys.exit(0)
