# Connection check of an HTTP server: fails when the URL cannot be reached or answers with an error status.
from java.lang import String
from java.net import URL
from java.util import Base64

connection = URL(url).openConnection()
connection.setConnectTimeout(10000)
connection.setReadTimeout(10000)
if username:
    credentials = String("%s:%s" % (username, password or "")).getBytes("UTF-8")
    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials))
status = connection.getResponseCode()
if status >= 400:
    raise Exception("%s answered with HTTP status %s" % (url, status))
