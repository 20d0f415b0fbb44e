"""Stand-in for a network site's adapter, which is another program at another site.

Serves on 127.0.0.1 and the given port. It takes the hub's POST of a RunQueryAtHub as JSON, reads the
item keys of the query's i2b2 definition, and answers {"count": N}: the number of distinct patients
in the data file whose concept path starts with one of those keys. A definition it cannot read gets
HTTP 400 with a message.

Usage: python3 site_adapter.py PORT DATA_FILE
The data file holds one "patient_id,concept_path" pair a line.
"""
import json
import sys
import xml.etree.ElementTree as ElementTree
from http.server import BaseHTTPRequestHandler, HTTPServer


class Adapter(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            definition = json.loads(body)["query"]["queryDefinitionXml"]
            keys = [key.text.strip() for key in ElementTree.fromstring(definition).iter("item_key") if key.text]
        except (ValueError, KeyError, TypeError, ElementTree.ParseError) as error:
            return self.answer(400, {"error": "Cannot read the query: %s" % error})
        patients = {patient for patient, path in self.server.facts if any(path.startswith(key) for key in keys)}
        self.answer(200, {"count": len(patients)})

    def answer(self, status, content):
        data = json.dumps(content).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Adapter)
    with open(sys.argv[2]) as data_file:
        server.facts = [tuple(line.strip().split(",", 1)) for line in data_file if "," in line]
    server.serve_forever()
