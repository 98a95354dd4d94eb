# The script of the example.Greeting task type: sets the output property from the input.
greeting = "Hello, %s!" % name
print greeting
