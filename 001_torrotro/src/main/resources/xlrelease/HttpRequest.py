# A request to the server of a configuration ({'url': ..., 'username': ..., 'password': ...}),
# with basic authentication when credentials are known; answers an HttpResponse.
from java.net import URL
from java.util import Base64
from java.lang import String as _JavaString
from org.apache.commons.io import IOUtils

class HttpRequest:
    def __init__(self, params, username=None, password=None):
        self.params = params
        self.credentials = CredentialsFallback(params, username, password).getCredentials()

    def get(self, context, **options):
        return self.doRequest('GET', context, None, **options)

    def post(self, context, body, **options):
        return self.doRequest('POST', context, body, **options)

    def put(self, context, body, **options):
        return self.doRequest('PUT', context, body, **options)

    def delete(self, context, **options):
        return self.doRequest('DELETE', context, None, **options)

    def doRequest(self, method, context, body, contentType='application/json', headers=None):
        url = self.params['url'].rstrip('/') + ('/' + context.lstrip('/') if context else '')
        connection = URL(url).openConnection()
        connection.setRequestMethod(method)
        connection.setRequestProperty('Content-Type', contentType)
        for name, value in (headers or {}).items():
            connection.setRequestProperty(name, value)
        if self.credentials['username']:
            token = '%s:%s' % (self.credentials['username'], self.credentials['password'] or '')
            connection.setRequestProperty('Authorization', 'Basic ' + Base64.getEncoder().encodeToString(_JavaString(token).getBytes('UTF-8')))
        if body is not None:
            connection.setDoOutput(True)
            connection.getOutputStream().write(_JavaString(body).getBytes('UTF-8'))
        status = connection.getResponseCode()
        stream = connection.getInputStream() if status < 400 else connection.getErrorStream()
        response = IOUtils.toString(stream, 'UTF-8') if stream is not None else ''
        return HttpResponse(status, response, dict((key, connection.getHeaderField(key)) for key in connection.getHeaderFields().keySet() if key))
