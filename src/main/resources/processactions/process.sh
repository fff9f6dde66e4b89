#!/bin/bash
# Проверка: запущен ли процесс с именем $1.
# Печатает слово и выходит с 0, если запущен; иначе выходит с 1.
[ -n "$1" ] || exit 2
if grep -qxF -- "$1" /proc/[0-9]*/comm 2>/dev/null; then
    echo running
    exit 0
fi
exit 1
