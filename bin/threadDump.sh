#!/bin/sh
# Usage: threadDump.sh PID FILE. Writes the thread dump of PID to FILE; prints to stderr only on failure.
if ! jstack "$1" > "$2" 2>&1; then
    cat "$2" >&2
    exit 1
fi
