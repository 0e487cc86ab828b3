#!/bin/sh
# Builds the library and runs all its tests. The SQL tests need a MariaDB server: this installs
# Debian's mariadb-server when it is missing, starts it, and creates the test database and user
# (database obdevel_test, user obdevel with password obdevel on 127.0.0.1).
set -e
cd "$(dirname "$0")"
SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO="sudo"
if ! command -v mariadbd >/dev/null 2>&1; then
	$SUDO apt-get update
	DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y mariadb-server
fi
$SUDO mariadb-admin ping >/dev/null 2>&1 || $SUDO service mariadb start
$SUDO mariadb -e "CREATE DATABASE IF NOT EXISTS obdevel_test;
CREATE USER IF NOT EXISTS 'obdevel'@'127.0.0.1' IDENTIFIED BY 'obdevel';
GRANT ALL ON obdevel_test.* TO 'obdevel'@'127.0.0.1';"
exec mvn -B package "$@"
