# Evaluated before each script that gets the API: the release's and the global variables by key, as
# the maps that the server reads back when the script ends (absent for custom script tasks).
releaseVariables = globals().get('_releaseVariables')
globalVariables = globals().get('_globalVariables')
