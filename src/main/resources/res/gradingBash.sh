#!/bin/bash
# Grades a submitted program: gradingBash.sh <program> <grader>
# Runs the judge's grader with bash, passing it the program's path; the grader prints the score.
/bin/bash "$2" "$1"
