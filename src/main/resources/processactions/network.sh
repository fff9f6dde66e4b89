#!/bin/bash
# Проверка: слушает ли что-то на этой машине TCP порт $1.
# Печатает слово и выходит с 0, если слушает; иначе выходит с 1.
port=$(printf '%04X' "$1") || exit 2
if awk -v port=":$port" '$4 == "0A" && substr($2, length($2) - 4) == port { found = 1 } END { exit !found }' \
        /proc/net/tcp /proc/net/tcp6 2>/dev/null; then
    echo listening
    exit 0
fi
exit 1
