# A request with a body to a URL, with basic authentication when a user is given; send() answers
# an XLResponse.
class XLRequest:
    def __init__(self, url, method, body, username=None, password=None, contentType='application/json'):
        self.url = url
        self.method = method
        self.body = body
        self.username = username
        self.password = password
        self.contentType = contentType

    def send(self):
        response = HttpRequest({'url': self.url}, self.username, self.password).doRequest(self.method, '', self.body, self.contentType)
        return XLResponse(response.getStatus(), response.getResponse())
