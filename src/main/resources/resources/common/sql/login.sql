-- Run by every sqlplus session of the program: plain rows, no headings or prompts.
set heading off
set feedback off
set pagesize 0
set sqlprompt ""
