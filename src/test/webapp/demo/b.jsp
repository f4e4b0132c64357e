page=b
