#!/usr/bin/env python3
"""Builds a release folder for the release server stand-in (standin.py --releases DIR).

It stands in for the published releases, made from a Tiramisu jar given on the command line:

    python3 stubs/release.py JAR DIR [--stable VERSION] [--dev VERSION]

DIR/CHANNEL/latest.json is {"version", "file", "sha256"} and names DIR/CHANNEL/FILE, the layout
Updater reads. Each channel's jar is JAR with its tiramisu/version resource set to the channel's
version, so the installed release prints that version with --version.
"""
import argparse
import hashlib
import json
import os
import zipfile


def build(jar, folder, channel, version):
    os.makedirs(os.path.join(folder, channel), exist_ok=True)
    name = "tiramisu-%s.jar" % version
    target = os.path.join(folder, channel, name)
    with zipfile.ZipFile(jar) as source, zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as output:
        for entry in source.infolist():
            if entry.filename != "tiramisu/version":
                output.writestr(entry, source.read(entry))
        output.writestr("tiramisu/version", version + "\n")
    with open(target, "rb") as data:
        digest = hashlib.sha256(data.read()).hexdigest()
    with open(os.path.join(folder, channel, "latest.json"), "w") as listing:
        json.dump({"version": version, "file": name, "sha256": digest}, listing)


def main():
    parser = argparse.ArgumentParser(description="Build a release folder from a Tiramisu jar")
    parser.add_argument("jar")
    parser.add_argument("folder")
    parser.add_argument("--stable", default="0.1.0")
    parser.add_argument("--dev", default="0.2.0-dev")
    options = parser.parse_args()
    build(options.jar, options.folder, "stable", options.stable)
    build(options.jar, options.folder, "dev", options.dev)


if __name__ == "__main__":
    main()
