# The answer to an XLRequest: its status and body.
class XLResponse:
    def __init__(self, status, response):
        self.status = status
        self.response = response

    def getStatus(self):
        return self.status

    def read(self):
        return self.response

    def isSuccessful(self):
        return 200 <= self.status < 300
