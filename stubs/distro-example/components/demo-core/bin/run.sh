#!/bin/sh
echo demo core
