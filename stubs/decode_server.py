#!/usr/bin/env python3
"""Plain stand-in for the ID-card decode server (it holds the card's security module and cannot be had).

TCP on 127.0.0.1 at PORT (0 picks a free one; it prints the port). One connection is one card session:
it reads the frames by their length field and answers those the client waits on: 7 bytes to the 1st,
21 to the 3rd and 5th, and the 1301-byte result to the last (17th). The result carries the text block
(UCS-2 little-endian, fixed widths) built from CARD, a JSON file with UserInfo's field names, and a
1024-byte photo field.

    python3 stubs/decode_server.py PORT stubs/card.json
"""
import json, socketserver, sys

FIELDS = [('name', 30), ('sex', 2), ('nation', 4), ('birthday', 16), ('address', 70), ('idNumber', 36),
          ('issuer', 30), ('validFrom', 16), ('validTo', 16)]
TEXT, PHOTO = 256, 1024


def frame(rest):
    return bytes([0xAA, 0xAA, 0xAA, 0x96, 0x69, len(rest) >> 8, len(rest) & 0xFF]) + rest


def result(card):
    text = ''.join(card.get(name, '').ljust(width // 2) for name, width in FIELDS)
    text = text.ljust(TEXT // 2).encode('utf-16-le')
    return frame(bytes(8) + TEXT.to_bytes(2, 'big') + PHOTO.to_bytes(2, 'big') + text + bytes(PHOTO) + bytes(2))


class Session(socketserver.BaseRequestHandler):
    def read(self, count):
        data = b''
        while len(data) < count:
            chunk = self.request.recv(count - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def handle(self):
        answers = {1: frame(bytes(0)), 3: frame(bytes(14)), 5: frame(bytes(14)), 17: result(self.server.card)}
        try:
            for number in range(1, 18):
                head = self.read(7)
                self.read(int.from_bytes(head[5:7], 'big'))
                if number in answers:
                    self.request.sendall(answers[number])
        except (EOFError, OSError):
            pass


def main():
    with open(sys.argv[2], encoding='utf-8') as f:
        card = json.load(f)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(('127.0.0.1', int(sys.argv[1])), Session)
    server.card = card
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
