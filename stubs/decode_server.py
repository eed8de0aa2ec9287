#!/usr/bin/env python3
"""Plain stand-in for the ID-card decode server (it holds the card's security module and cannot be had).

TCP on 127.0.0.1 at PORT (0 picks a free one; it prints the port). One connection is one card session:
it reads the frames by their length field and answers those the client waits on: 7 bytes to the 1st,
21 to the 3rd and 5th, and the 1301-byte result to the last (17th). The result carries the text block
(UCS-2 little-endian, fixed widths) built from CARD, a JSON file with UserInfo's field names, and a
1024-byte photo field. --first answers the 1st frame with the result at once (a card it has read
before); --cut N sends only the result's first N bytes and ends the session.

    python3 stubs/decode_server.py PORT stubs/card.json [--first] [--cut N]
"""
import argparse, json, socketserver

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
        args = self.server.args
        if args.first:
            answers = {1: answers[17]}
        last = max(answers)
        answers[last] = answers[last][:args.cut]
        try:
            for number in range(1, 18):
                head = self.read(7)
                self.read(int.from_bytes(head[5:7], 'big'))
                if number in answers:
                    self.request.sendall(answers[number])
                if number == last:
                    return
        except (EOFError, OSError):
            pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('port', type=int)
    parser.add_argument('card')
    parser.add_argument('--first', action='store_true')
    parser.add_argument('--cut', type=int)
    args = parser.parse_args()
    with open(args.card, encoding='utf-8') as f:
        card = json.load(f)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(('127.0.0.1', args.port), Session)
    server.card, server.args = card, args
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
