# Debian's aapt2 predates <macro> resources: replace each @macro/NAME by its value and drop the macros.
import os, re, sys
res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
macros = {}
for f in files:
    macros.update(macro.findall(open(f, encoding="utf-8").read()))
if macros:
    for f in files:
        s = open(f, encoding="utf-8").read()
        t = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], macro.sub("", s))
        if t != s:
            open(f, "w", encoding="utf-8").write(t)
