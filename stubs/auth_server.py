#!/usr/bin/env python3
"""Plain stand-in for the address server that getAuthor() asks for the servers' addresses.

HTTP on 127.0.0.1 at PORT (0 picks a free one; it prints the port). It answers
POST /server/queryDataInfo.html with {"code": "200", "data": [{"type", "serverUrl", "serverPort"}, ...]},
one entry for each TYPE=HOST:PORT given, and 404 to any other path.

    python3 stubs/auth_server.py PORT 0=127.0.0.1:40123 2=127.0.0.1:8081 3=127.0.0.1:8082
"""
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.path != '/server/queryDataInfo.html':
            self.send_error(404)
            return
        body = json.dumps({'code': '200', 'data': self.server.servers}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    servers = []
    for arg in sys.argv[2:]:
        kind, address = arg.split('=')
        host, port = address.rsplit(':', 1)
        servers.append({'type': kind, 'serverUrl': host, 'serverPort': port})
    server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    server.servers = servers
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
