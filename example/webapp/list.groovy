// lists the FTP folder <key>/<path>
ftp.list(userProfile, params.key, params.path)
