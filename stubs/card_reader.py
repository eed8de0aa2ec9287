#!/usr/bin/env python3
"""Plain stand-in for the card-reader module on the serial line (a device, not rebuilt here).

It makes a raw pty, links its slave end at PATH and prints PATH. Each line on standard input puts a
card on the reader: `id` plays an ID-card session, `ic HEX` sends those bytes as one IC-card frame.
Before each card it waits --pause seconds, since the host takes a first frame only after its timeOut
window. It prints what it sent and what the host relayed back.

    python3 stubs/card_reader.py /tmp/reader [--pause 1]
"""
import argparse, os, select, signal, sys, time, tty

# The frames of an ID-card session, in the order the host reads them, and the answer the host
# relays back after some of them (the number of bytes awaited).
SESSION = [(26, 7), (8, 0), (40, 21), (16, 0), (16, 21), (8, 0), (8, 0), (222, 0), (8, 0), (254, 0),
           (18, 0), (8, 0), (254, 0), (254, 0), (254, 0), (254, 0), (48, 0)]


def frame(length, number):
    rest = length - 7
    return bytes([0xAA, 0xAA, 0xAA, 0x96, 0x69, rest >> 8, rest & 0xFF]) + bytes([number]) * rest


def receive(master, count, wait=3.0):
    data = b''
    end = time.time() + wait
    while len(data) < count and select.select([master], [], [], max(0, end - time.time()))[0]:
        data += os.read(master, count - len(data))
    return data


def session(master):
    for number, (length, answer) in enumerate(SESSION, 1):
        os.write(master, frame(length, number))
        print('sent', length, flush=True)
        if answer:
            got = receive(master, answer)
            if len(got) < answer:
                print('missing', answer, 'got', got.hex().upper(), flush=True)
                return
            print('got', len(got), got.hex().upper(), flush=True)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('path')
    parser.add_argument('--pause', type=float, default=1.0)
    args = parser.parse_args()
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.path):
        os.remove(args.path)
    os.symlink(os.ttyname(slave), args.path)
    print(args.path, flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        for line in sys.stdin:
            words = line.split()
            if not words:
                continue
            time.sleep(args.pause)
            if words[0] == 'id':
                session(master)
            elif words[0] == 'ic':
                os.write(master, bytes.fromhex(words[1]))
                print('sent', words[1].upper(), flush=True)
    finally:
        os.remove(args.path)


if __name__ == '__main__':
    main()
