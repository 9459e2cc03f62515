#!/bin/sh
# Starts the DAQ proxy program named by the first argument with the other arguments, in the
# foreground, so that its stdin and stdout are the pipes DaqProxy holds; its stderr (its log) is
# appended to proxy.log in the run directory.
exec "$@" 2>>proxy.log
