# The credentials of a request: those given, else those of the server configuration used.
class CredentialsFallback:
    def __init__(self, params, username=None, password=None):
        self.params = params or {}
        self.username = username
        self.password = password

    def getCredentials(self):
        if self.username:
            return {'username': self.username, 'password': self.password}
        return {'username': self.params.get('username'), 'password': self.params.get('password')}
