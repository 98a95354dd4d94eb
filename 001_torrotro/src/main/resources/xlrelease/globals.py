# Evaluated before each script that gets the API: the release's and the global variables by key, as
# the maps that the server reads back when the script ends (absent for custom script tasks).
releaseVariables = globals().get('_releaseVariables')
globalVariables = globals().get('_globalVariables')

def restartPhases(releaseId, phaseId, taskId, phaseVersion='ALL', resumeRelease=False):
    # Ends the script's task and then restarts the release from the phase and task: the server
    # does so when the script ends with a RestartPhasesException thrown from Java.
    from java.util import Optional
    from com.torrotro.xlrelease.repository import PhaseVersion
    from com.torrotro.xlrelease.service import RestartPhasesException
    Optional.empty().orElseThrow(lambda: RestartPhasesException(releaseId, phaseId, taskId, PhaseVersion.valueOf(phaseVersion), resumeRelease))
