# Fires when the file holds text other than at the last run: the trigger state and the content variable are that text.
import os

if os.path.isfile(filePath):
    f = open(filePath)
    try:
        content = f.read().strip()
    finally:
        f.close()
    if content:
        triggerState = content
