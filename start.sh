#!/usr/bin/env bash
# Starts the app (Robolectric hosts it) against the hub stand-in and prints what the screen shows.
# Usage: ./start.sh [hub-id password]
cd "$(dirname "$0")"
exec mvn -B -q -ntp test -Dtest=StartApp -Dhub.id="${1:-}" -Dhub.password="${2:-}"
