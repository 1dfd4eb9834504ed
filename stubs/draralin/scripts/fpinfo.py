#!/usr/bin/python3
# Part of the Draralin suite stand-in (stubs/draralin): stands for the suite's fpinfo.py, which the
# Fingerprint reader loads (from CUSTOM_KNIME_SCRIPTS) and runs through $DRARALIN/run:
#   fpinfo.py <file.fp> -o <out.txt>
# It checks that the file is a binary fingerprint file and writes its precision (bits per
# fingerprint bit ID) on the first line of <out.txt>. The stand-in's binary fingerprint files
# start with the 4 bytes "DRFP", a version byte (1) and a precision byte (32 or 64), followed by
# the fingerprint records; any other file is refused (exit 1, no output).
import sys

MAGIC = b'DRFP'


def main(argv):
    if len(argv) != 3 or argv[1] != '-o':
        sys.stderr.write("usage: fpinfo.py <file.fp> -o <out.txt>\n")
        return 2
    try:
        with open(argv[0], 'rb') as f:
            head = f.read(6)
    except OSError as e:
        sys.stderr.write("fpinfo.py: %s\n" % e)
        return 1
    if len(head) < 6 or head[:4] != MAGIC or head[4] != 1 or head[5] not in (32, 64):
        sys.stderr.write("fpinfo.py: '%s' is not a binary fingerprint file\n" % argv[0])
        return 1
    with open(argv[2], 'w') as out:
        out.write('%d\n' % head[5])
    print("fpinfo: %s: precision %d" % (argv[0], head[5]))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
