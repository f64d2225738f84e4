// FtpFormDataHandler has uploaded the accepted parts before this script
multiparts
