"""Rewrites an AAR's res XML for Debian's aapt (v1): <id name=".."/> becomes <item type="id" .../>, an
attr named twice in one declare-styleable keeps its first entry, a framework attr gets no format, and
"@id/" becomes "@+id/" (aapt 1 wants each id declared)."""
import re, sys

def dedupe(match):
    seen = set()
    def keep(attr):
        name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        return attr.group(0)
    return re.sub(r'<attr\b[^>]*?(/>|>.*?</attr>)', keep, match.group(0), flags=re.S)

for path in sys.argv[1:]:
    text = open(path, encoding="utf-8").read()
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'(<attr) format="[^"]*" (name="android:)', r'\1 \2', new)
    new = new.replace('"@id/', '"@+id/')
    new = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe, new, flags=re.S)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)
