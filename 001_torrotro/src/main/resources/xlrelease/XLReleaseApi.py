# Evaluated before each script that gets the API: the objects that the server binds for scripts
# under their names (releaseApi, taskApi, phaseApi, templateApi, configurationApi, securityApi).
from com.torrotro.xlplatform.spring import JythonBindingsHolder as _bindingsHolder

for _name in _bindingsHolder.getBindings().keySet():
    globals()[_name] = globals().get('_' + _name, _bindingsHolder.getBindings().get(_name))
