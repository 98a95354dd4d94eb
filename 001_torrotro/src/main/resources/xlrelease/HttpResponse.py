# The answer to an HttpRequest: its status, body and headers.
class HttpResponse:
    def __init__(self, status, response, headers=None):
        self.status = status
        self.response = response
        self.headers = headers or {}

    def getStatus(self):
        return self.status

    def getResponse(self):
        return self.response

    def getHeaders(self):
        return self.headers

    def isSuccessful(self):
        return 200 <= self.status < 300

    def errorDump(self):
        print "Status: %s\nResponse: %s" % (self.status, self.response)
