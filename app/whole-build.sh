#!/usr/bin/env bash
# The whole build: compiles every file of src/main/java, the exclude list aside (profile `whole`), and
# writes the compiler's errors grouped by file to app/target/whole-build-report.txt.
cd "$(dirname "$0")/.."
log=app/target/whole-build.log report=app/target/whole-build-report.txt
mkdir -p app/target
mvn -B -Pwhole compile "$@" > "$log" 2>&1
python3 - "$log" "$report" <<'PY'
import re, sys, collections
errs = collections.defaultdict(list)
for line in open(sys.argv[1], errors="replace"):
    m = re.match(r"\[ERROR\] (?:file://)?\S*/target/src/(\S+?):\[?(\d+)[,:](\d+)\]? (.*)", line.rstrip())
    if m:
        e = f"  {m.group(2)}:{m.group(3)} {m.group(4)}"
        if e not in errs[m.group(1)]: errs[m.group(1)].append(e)
with open(sys.argv[2], "w") as out:
    out.write(f"{sum(map(len, errs.values()))} errors in {len(errs)} files\n")
    for f in sorted(errs):
        out.write(f"\n{f} ({len(errs[f])})\n" + "\n".join(errs[f]) + "\n")
print(open(sys.argv[2]).readline().strip(), "->", sys.argv[2])
PY
